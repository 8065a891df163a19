/*
 * Sends a request to delete a favorite event for a card and broadcasts the result. On a background
 * thread, deleteMyFavoriteMsgConnect wraps the constructor's values in tagged XML. It encrypts the
 * XML with TripleDESUtils, URL-encodes it into a SOAP envelope and posts it. The reply is then
 * unwrapped, URL-decoded and decrypted, and the code in its TransXML elements selects a success or
 * a failure broadcast. Exceptions never escape: each type maps to its own negative code in a
 * failure broadcast.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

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

/**
 * The constructor stores all inputs in public fields; after the task runs, responseCode and
 * errorMsg hold the last parsed reply.
 */
public class DeleteMyFavoriteEventAsync extends AsyncTask<String, Void, Void> {

    public Context mContext;
    /**
     * errorMsg defaults to "", which is what a failure broadcast carries when the reply has no
     * T3920 text.
     */
    public String responseCode, errorMsg = "";

    /**
     * eventTag goes into the transaction as raw text, so it must already be valid XML tag markup.
     */
    public String cardNumber, loginID, loginPassword, eventTag;

    public DeleteMyFavoriteEventAsync(Context mContext,
                                       String cardNumber,
                                       String loginID,
                                       String loginPassword,
                                       String eventTag) {
        this.mContext = mContext;

        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.eventTag = eventTag;
    }

    /**
     * Ignores params and returns null; the outcome is delivered only by broadcast.
     */
    @Override
    public Void doInBackground(String... params) {
        deleteMyFavoriteMsgConnect(mContext,
                cardNumber,
                loginID,
                loginPassword,
                eventTag);
        return null;
    }


    /**
     * Sends exactly one broadcast per call unless context is null, and catches every exception. It
     * performs a blocking post, so it must run off the main thread.
     */
    private void deleteMyFavoriteMsgConnect(Context context,
                                         String cardNumber,
                                         String loginID,
                                         String loginPassword,
                                         String eventTag) {

        try {
            final String gcmRegId = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            StringBuilder xmlSb = new StringBuilder();
            // Fixed tags come first in a set order, followed by the caller's eventTag fragment
            // before </Trans>.
            xmlSb.append(ConnectData.xmlTag("0100", "0300"));
            xmlSb.append(ConnectData.xmlTag("0200", cardNumber));
            xmlSb.append(ConnectData.xmlTag("0230", "K"));
            xmlSb.append(ConnectData.xmlTag("0231", loginID));
            xmlSb.append(ConnectData.xmlTag("0232", loginPassword));
            xmlSb.append(ConnectData.xmlTag("0279", gcmRegId));
            xmlSb.append(ConnectData.xmlTag("0300", "390001"));
            xmlSb.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            xmlSb.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            xmlSb.append(ConnectData.xmlTag("4100", ConnectData.getUDID(context))); // UDID
            xmlSb.append(ConnectData.xmlTag("5509", "A"));
            xmlSb.append(eventTag);

            // Encrypts the full <Trans> document; the reply is decrypted with the paired
            // TripleDESUtils.decode.
            final String receiveData = TripleDESUtils.encode("<Trans>" +
                    xmlSb.toString() + "</Trans>");

            // The replies' envelope is removed by exact text replacement of a prefix and a suffix.
            // If the server's envelope text differs in any character, including attribute order,
            // it is not removed.
            final String conn = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payservice.example/\"><receiveData>" +
                    URLEncoder.encode(receiveData, "utf-8") +
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // URL-decoding must come before decryption, reversing the order used to send.
            String xmlInfo = URLDecoder.decode(conn, "utf-8");
            xmlInfo = TripleDESUtils.decode(xmlInfo);

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlInfo);
            // The last TransXML element wins. If none is present, responseCode stays null, the
            // equals check throws NullPointerException, and the -2 handler reports it.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0 ; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                // An absent or empty T3900 is replaced with "96".
                if(responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }

                String tmpErrorMsg = parser.getValue(e, "T3920");
                // Only non-empty T3920 text replaces errorMsg, so an earlier message survives a
                // later empty one.
                if(tmpErrorMsg != null && !tmpErrorMsg.equals("")) {
                    errorMsg = tmpErrorMsg;
                }
            }

            Intent mIntent = new Intent();
            // "00" alone counts as success; every other code goes out as API_RESPONSE_CODE_FAILED
            // with code and message.
            if(responseCode.equals("00")) {
                mIntent.setAction("GET_DELETE_MY_FAVORITE_RETURN_BS");
                mIntent.putExtra("GetDeleteMyFavoriteStatus", responseCode);
            } else {
                mIntent.setAction("API_RESPONSE_CODE_FAILED");
                mIntent.putExtra("ApiResponseCode", responseCode);
                mIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            }

            if(context == null) {
                return;
            }
            context.sendBroadcast(mIntent);

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are IOException subclasses and
            // must be caught before IOException to keep their own codes, -10 and -11.
            e.printStackTrace();
            final Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-10");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return;
            }
            context.sendBroadcast(mIntent);
        } catch (SocketTimeoutException  e) {
            e.printStackTrace();
            final Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-11");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return;
            }
            context.sendBroadcast(mIntent);
        } catch (NullPointerException  e) {
            e.printStackTrace();
            final Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-2");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return;
            }
            context.sendBroadcast(mIntent);
        } catch (IOException e) {
            // Remaining I/O failures map to -4.
            e.printStackTrace();
            final Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-4");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return;
            }
            context.sendBroadcast(mIntent);
        } catch (Exception e) {
            // Anything not caught above maps to -1.
            e.printStackTrace();
            final Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", "-1");
            mIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null) {
                return;
            }
            context.sendBroadcast(mIntent);
        }
    }
}
