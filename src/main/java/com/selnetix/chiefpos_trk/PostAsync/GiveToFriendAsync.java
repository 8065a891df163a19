/*
 * Sends a card transfer request for the member's stored card in the background and returns the
 * server's response code as a string. The constructor keeps the context and a caller-built T5549
 * fragment. sendExchangeUseConnect reads the card number and password from shared preferences and
 * appends the fragment to the fixed request tags. It then encrypts the request, wraps it in SOAP,
 * posts it, and decodes T3900 from the reply. A "00" is returned at once. Any other code, or any
 * exception, is broadcast as API_RESPONSE_CODE_FAILED and also returned, with negative codes for
 * exceptions.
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
 *     卡片轉贈
 */
public class GiveToFriendAsync extends AsyncTask<String, Void, String> {
    public Context mContext;
    /**
     * Only errorMsg starts empty. responseCode stays null until a reply element is read.
     */
    public String responseCode, T5549, errorMsg = "";

    /**
     * T5549_ is stored untouched and later concatenated into the request, so it has to be
     * ready-made tag markup.
     */
    public GiveToFriendAsync(Context context, String T5549_) {
        mContext = context;
        T5549 = T5549_;
    }

    /**
     * params is ignored; the request uses only the fields set in the constructor.
     */
    @Override
    public String doInBackground(String... params) {
        return sendExchangeUseConnect(mContext, T5549);
    }

    private String sendExchangeUseConnect(Context context, String T5549_){
        try {
            // Card number and password are read from shared preferences each time the request is
            // sent, with the SharedFunctions values passed as the second argument.
            String cardNo = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String loginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

            // T5549_ goes after the fixed tags with no wrapping or escaping, so it ends up inside
            // the <Trans> element built below.
            String SendUseData = ConnectData.xmlTag("0100", "0200") +
                    ConnectData.xmlTag("0200", cardNo) +
                    ConnectData.xmlTag("0232", loginPw) +
                    ConnectData.xmlTag("0300", "515050") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
                    ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)) +
                    ConnectData.xmlTag("5509", "A") +
                    T5549_;

            String soapStart =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>";

            String soapEnd =
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            // Wraps the payload in <Trans>, Triple-DES encodes it and URL-encodes the result
            // before placing it in receiveData.
            String soapRequest = soapStart + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + SendUseData + "</Trans>"), "utf-8") + soapEnd;
            String SoapResponse = HttpConnectUtils.HttpConnectAddSoap(soapRequest);

            String head =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>";
            String tail =
                    "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
            // The envelope comes off only when the reply matches these strings exactly. The
            // remainder is then URL-decoded and Triple-DES decoded into the XML parsed below.
            SoapResponse = SoapResponse.replace(head, "");
            SoapResponse = SoapResponse.replace(tail, "");
            String response = TripleDESUtils.decode(URLDecoder.decode(SoapResponse, "utf-8"));

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response);
            NodeList nl = doc.getElementsByTagName("TransXML");

            // The first TransXML element carrying "00" ends the method at once, so success never
            // broadcasts and never reads T3920.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");

                if(responseCode != null && responseCode.equals("00")){
                    return responseCode;
                } else if(responseCode == null || responseCode.equals("")){
                    responseCode = "96";
                }
                String errorCode = parser.getValue(e, "T3920");
                if(errorCode != null && !errorCode.equals("")){
                    errorMsg = errorCode;
                }
            }

            // With no TransXML element, responseCode is still null here. This call then throws
            // NullPointerException and the -2 branch runs.
            if(!responseCode.equals("00")){
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // When context is null, the method returns "96" whatever the server code was, and
                // broadcasts nothing.
                if(context == null){
                    return "96";
                } else {
                    context.sendBroadcast(intent);
                }
            }
            // Only failure codes reach this line, since "00" already returned inside the loop.
            return responseCode;

        } catch (ClientProtocolException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return "-10";
            } else {
                context.sendBroadcast(intent);
            }

            return "-10";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return "-11";
            } else {
                context.sendBroadcast(intent);
            }

            return "-11";
        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return "-4";
            } else {
                context.sendBroadcast(intent);
            }

            return "-4";
        } catch(NullPointerException e){
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return "-2";
            } else {
                context.sendBroadcast(intent);
            }

            return "-2";
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return "-1";
            } else {
                context.sendBroadcast(intent);
            }

            return "-1";
        }
    }
}
