/*
 * Submits a new password together with a certification code for a phone number, in the background,
 * and broadcasts the server's response code. The flow matches the plain password request: build
 * tags, encrypt, URL-encode, wrap in SOAP, post, strip the envelope, decode, decrypt, parse. It
 * differs in the tags it sends (0221 and 0248 instead of 0231). It broadcasts under the same
 * GET_REQUEST_PW_RESPONSE_CODE_BS action, so a receiver cannot tell the two tasks apart by action
 * alone. Exceptions are reported immediately through API_RESPONSE_CODE_FAILED.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RequestPasswordNewAsync extends AsyncTask<String, Void, Void> {
    public Context mContext;
    public String phoneNumber, certificationCode, newPassword;
    /**
     * responseCode stays null and errorMsg stays "" unless a TransXML element in the reply sets
     * them.
     */
    public String responseCode, errorMsg = "";

    public RequestPasswordNewAsync(Context context, String phoneNumber, String certificationCode, String newPassword) {
        this.mContext = context;
        this.phoneNumber = phoneNumber;
        this.certificationCode = certificationCode;
        this.newPassword = newPassword;
    }

    private void requestPasswordConnect(Context context, String phoneNumber, String certificationCode, String newPassword) {

        try {
            String exData = "";
            // Read from shared preferences on each call and sent as tag 0279.
            String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            // certificationCode and newPassword are placed in tags 0221 and 0248 exactly as
            // passed. Nothing here checks for empty or null values before sending.
            String sendData = ConnectData.xmlTag("0100", "0300")
                    + ConnectData.xmlTag("0203", phoneNumber)
                    + ConnectData.xmlTag("0221", certificationCode)
                    + ConnectData.xmlTag("0230", "F")
                    + ConnectData.xmlTag("0248", newPassword)
                    + ConnectData.xmlTag("0279", gcmRegisterid)
                    + ConnectData.xmlTag("0300", "390001")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                    + ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context))
                    + ConnectData.xmlTag("5509", "A");

            // Encryption must come before URL encoding: the encoded ciphertext is what goes into
            // receiveData, and the reply is decoded and decrypted in the opposite order.
            sendData = TripleDESUtils.encode("<Trans>" + sendData + "</Trans>");
            sendData = URLEncoder.encode(sendData, "utf-8");

            String requestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>"
                    + sendData
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // The prefix and suffix are removed by literal replacement, so any difference in
            // attribute order or whitespace leaves the envelope in place for the decoding steps.
            exData = HttpConnectUtils.HttpConnectAddSoap(requestData)
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            exData = URLDecoder.decode(exData, "utf-8");
            exData = TripleDESUtils.decode(exData);

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(exData); // getting DOM element
            // With no TransXML elements the loop is skipped, and onPostExecute later sends a null
            // response code.
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // A later TransXML overwrites responseCode, so the last element decides the
                // result. errorMsg keeps the last non-empty T3920 seen.
                responseCode = parser.getValue(e, "T3900");
                String dataErr = parser.getValue(e, "T3920");
                if (dataErr != null && !dataErr.equals("")) {
                    errorMsg = dataErr;
                }

                // An absent or empty T3900 is reported as "96" rather than left empty.
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
                Log.d("###", "responseCode = " + responseCode);

            }
        } catch (ClientProtocolException e) {
            // Specific IOException subclasses are caught first, because a later catch of a
            // subclass would be unreachable and rejected by the compiler. Each branch sends a
            // distinct negative code: -10 protocol, -11 timeout, -2 null pointer, -4 other I/O, -1
            // anything else.
            e.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-10");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent1);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-11");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent1);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-2");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent1);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-4");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent1);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-1");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) context.sendBroadcast(intent1);
        }
    }


    /**
     * The varargs are unused; the constructor supplies phone number, certification code and new
     * password.
     */
    @Override
    public Void doInBackground(String... strings) {
        requestPasswordConnect(mContext, phoneNumber, certificationCode, newPassword);
        return null;
    }


    /**
     * This runs on the main thread after doInBackground, including after a failure was already
     * broadcast from the catch blocks, so receivers may see two broadcasts for one request.
     */
    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent intent = new Intent();
        intent.setAction("GET_REQUEST_PW_RESPONSE_CODE_BS");
        intent.putExtra("ApiResponseCode", responseCode);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);
        if (mContext != null) mContext.sendBroadcast(intent);
    }
}
