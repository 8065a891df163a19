/*
 * Sends a card number and read tag to a SOAP payment service off the main thread and reports the
 * outcome through broadcasts. The constructor stores the context and inputs, and doInBackground
 * runs one request: it builds an XML transaction, encrypts and URL-encodes it, posts it, then
 * strips, decodes and parses the reply into responseCode and errorMsg. Any exception becomes an
 * API_RESPONSE_CODE_FAILED broadcast carrying a negative code. onPostExecute then broadcasts
 * GET_READ_MESSAGE_RESULT_BS with whatever the two fields hold, so after a failure responseCode
 * can still be null.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendMessageReadTagAsync extends AsyncTask<String, Void, Void> {
    public Context mContext;
    public String cardNumber;
    public String readTag;
    /**
     * Written on the background thread and read in onPostExecute; it stays null when the request
     * fails before parsing or the reply contains no TransXML element.
     */
    public String responseCode;
    /**
     * Starts empty so the result broadcast carries an empty string rather than null when the reply
     * has no T3920 value.
     */
    public String errorMsg="";

    public SendMessageReadTagAsync(Context context, String tmp_cardNumber, String tmp_read_tag) {
        this.mContext = context;
        this.cardNumber = tmp_cardNumber;
        this.readTag = tmp_read_tag;
    }

    /**
     * Never throws: every failure is caught below and turned into a broadcast, leaving
     * responseCode and errorMsg as they were.
     */
    private void sendMessageReadTagConnect(Context context, String tmp_cardNumber, String tmp_read_tag) {
        try {
            // Fields are appended one after another in this fixed order, each wrapped by xmlTag,
            // then enclosed in Trans before encryption.
            String transdata = ConnectData.xmlTag("0100", "0100");
            transdata = transdata + ConnectData.xmlTag("0200", tmp_cardNumber);
            transdata = transdata + ConnectData.xmlTag("0300", "952301");
            transdata = transdata + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            transdata = transdata + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            transdata = transdata + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            transdata = transdata + ConnectData.xmlTag("5509", "A");

            String ITD = "";
            // The read tag is nested two levels deep, first as 556201 and then wrapped again in
            // 5562.
            ITD = ConnectData.xmlTag("556201", tmp_read_tag);
            ITD = ConnectData.xmlTag("5562", ITD);
            transdata = transdata + ITD;

            // Encrypted, URL-encoded transaction wrapped in a SOAP envelope
            String XMLString = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payments.example/\"><receiveData>"
                    + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + transdata + "</Trans>"), "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
            // The reply envelope is removed by exact text match, so any difference in attribute
            // order or spacing leaves it in place and the full envelope reaches the decoder.
            XMLString = XMLString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payments.example/\"><ChiefPosServiceResult>", "");
            XMLString = XMLString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Reverses the send steps in the opposite order: URL-decode first, then decrypt.
            XMLString = TripleDESUtils.decode(URLDecoder.decode(XMLString, "utf-8"));
            XMLParser parser = new XMLParser();
            NodeList nl = parser.getDomElement(XMLString).getElementsByTagName("TransXML");
            // If several TransXML elements arrive, the last one's code wins, and errorMsg keeps
            // the last non-empty T3920.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                if(responseCode==null || responseCode.equals("")){
                    // A missing or empty T3900 becomes "96", so a parsed reply never yields a
                    // blank code.
                    responseCode = "96";
                }
                String tmpErrorMsg = parser.getValue(e, "T3920");
                if(tmpErrorMsg!=null && !tmpErrorMsg.equals("")){
                    errorMsg = tmpErrorMsg;
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are both IOException subclasses,
            // so their handlers must stay above the IOException one or they would never run.
            e.printStackTrace();
            Intent NBSReceiverIntent = new Intent();
            NBSReceiverIntent.putExtra("ApiResponseCode", "-10");
            NBSReceiverIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            NBSReceiverIntent.setAction("API_RESPONSE_CODE_FAILED");
            // The null check comes after the intent is built; returning here only skips the
            // broadcast.
            if (context == null) return;
            context.sendBroadcast(NBSReceiverIntent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent NBSReceiverIntent = new Intent();
            NBSReceiverIntent.putExtra("ApiResponseCode", "-11");
            NBSReceiverIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            NBSReceiverIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(NBSReceiverIntent);
        } catch (NullPointerException e) {
            // NullPointerException is caught ahead of the general handler so it reports -2 instead
            // of -1.
            e.printStackTrace();
            Intent NBSReceiverIntent = new Intent();
            NBSReceiverIntent.putExtra("ApiResponseCode", "-2");
            NBSReceiverIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            NBSReceiverIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(NBSReceiverIntent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent NBSReceiverIntent = new Intent();
            NBSReceiverIntent.putExtra("ApiResponseCode", "-4");
            NBSReceiverIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            NBSReceiverIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(NBSReceiverIntent);
        } catch (Exception e) {
            // Any other exception, including failures in decoding or parsing the reply, is
            // reported as -1.
            e.printStackTrace();
            Intent NBSReceiverIntent = new Intent();
            NBSReceiverIntent.putExtra("ApiResponseCode", "-1");
            NBSReceiverIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            NBSReceiverIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(NBSReceiverIntent);
        }
    }

    @Override
    public Void doInBackground(String... params) {
        // params are ignored; the inputs come only from the constructor.
        sendMessageReadTagConnect(mContext, cardNumber, readTag);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground returns, so any failure broadcast sent from
        // the background thread goes out before this result broadcast.
        Intent NBSReceiverIntent = new Intent();
        NBSReceiverIntent.setAction("GET_READ_MESSAGE_RESULT_BS");
        NBSReceiverIntent.putExtra("ApiResponseCode", responseCode);
        NBSReceiverIntent.putExtra("ApiResponseErrorMsg", errorMsg);
        if(mContext==null) return;
        mContext.sendBroadcast(NBSReceiverIntent);
    }
}
