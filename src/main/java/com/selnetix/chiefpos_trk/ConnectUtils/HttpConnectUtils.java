/*
 * Sends a SOAP request body by HTTP POST and returns the raw response body as a string. The target
 * is the production endpoint when ConnectData.isFormat is true and the test endpoint otherwise.
 * The call blocks up to 30 s to connect and 35 s between reads. It sends the body as text/xml with
 * the service's SOAPAction header.
 */
package com.selnetix.chiefpos_trk.ConnectUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * http連接
 */

public class HttpConnectUtils {

    public static String HttpConnectAddSoap(String xml) throws IOException {

        HttpPost request = null;

        if (ConnectData.isFormat) {
            request = new HttpPost(ConnectData.urlConnect);

        } else {
            request = new HttpPost(ConnectData.urlTestConnect);

        }

        int timeoutConnection = 30000;
        int timeoutSocket = 35000;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpEntity xmlEntity = new StringEntity(xml);

        ((AbstractHttpEntity) xmlEntity).setContentType("text/xml");
        request.setEntity(xmlEntity);

        request.setHeader("SOAPAction", "http://pos-service.example/ChiefPosService");
        // Connection and timeout failures surface as IOException to the caller. The body is
        // returned whatever the HTTP status code is.
        HttpResponse response = httpClient.execute(request);
        String stringResponse = EntityUtils.toString(response.getEntity());

        return stringResponse;
    }
}
