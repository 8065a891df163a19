/*
 * Fetches a merchant list from a SOAP service on an AsyncTask background thread and turns the
 * reply into MerchantInfoItem objects. doInBackground passes the constructor's context and request
 * value to getMessageListConnect. That method builds tagged fields, wraps them in Trans, encodes
 * them into a SOAP envelope and posts it, then strips the reply envelope and reverses the encoding
 * before parsing the XML. After a run, the responseCode and responseMessage fields hold the
 * server's result. Any non-"00" outcome or caught exception is announced with an
 * API_RESPONSE_CODE_FAILED broadcast carrying a code and a message, so listeners learn of failures
 * without reading the return value.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.MerchantInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The String parameters of the task are ignored; the request value comes from the constructor
 * instead.
 */
public class GetMerchantListAsync extends AsyncTask<String, Void, ArrayList<MerchantInfoItem>> {

    public Context context;

    public String requestValue;

    /**
     * Set from T3900 of each TransXML element, or to "96" when that tag is empty or missing; it
     * stays null if the reply has no TransXML element.
     */
    public String responseCode;
    /**
     * Starts empty so a broadcast never carries a null message, and is replaced only by a
     * non-empty T3920 value.
     */
    public String responseMessage = "";

    public GetMerchantListAsync(Context context, String requestValue) {
        super();
        this.context = context;
        this.requestValue = requestValue;
    }


    @Override
    public ArrayList<MerchantInfoItem> doInBackground(String... arg0) {
        // Returns the parsed list, or null when an exception was caught or the context was null on
        // a failure code.
        return getMessageListConnect(context, requestValue);
    }

    private ArrayList<MerchantInfoItem> getMessageListConnect(Context context, String requestValue) {
        try {
            // Fields are appended in a fixed order through ConnectData.xmlTag; the device
            // identifier and the merchant ID below are both read from the context.
            String data = ConnectData.xmlTag("0100", "0300");
            data = data + ConnectData.xmlTag("0200", requestValue);
            data = data + ConnectData.xmlTag("0300", "270151");
            data = data + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            data = data + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            data = data + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            data = data + ConnectData.xmlTag("4200", ConnectData.getShowMerchantID(context));
            data = data + ConnectData.xmlTag("5509", "A");

            // The inner Trans document is 3DES-encoded first and then URL-encoded, so the
            // ciphertext can sit as text inside receiveData; the reply goes through the same two
            // steps in reverse.
            String body = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>" + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + data + "</Trans>"), "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // Strip the SOAP envelope, then URL-decode and 3DES-decode the payload
            body =body.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>","");
            // Both replacements match the envelope text exactly, so the decoding below receives a
            // clean payload only when the reply uses this exact prefix and suffix.
            body =body.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");

            // URL-decoding must come before 3DES-decoding, mirroring the order used to encode the
            // request.
            body= TripleDESUtils.decode(URLDecoder.decode(body, "utf-8"));

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(body);// getting DOM element


            NodeList messageList = doc.getElementsByTagName("TransXML");

            ArrayList<MerchantInfoItem> merchantArray = new ArrayList<MerchantInfoItem>();

            // Each TransXML element overwrites responseCode, so with several elements the last one
            // decides whether the failure broadcast below is sent.
            for (int j = 0; j < messageList.getLength(); j++) {
                Element element = (Element) messageList.item(j);
                responseCode = parser.getValue(element, "T3900");
                String tempResponseMessage = parser.getValue(element, "T3920");
                if (tempResponseMessage != null && !tempResponseMessage.equals("")) {
                    responseMessage = tempResponseMessage;
                }
                // A missing code becomes "96", which is not "00", so the failure broadcast
                // follows.
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                } else {
                    //RTNCODE
                    String rtnCode = parser.getValue(element, "T3900");
                    if (rtnCode.equals("00")) {
                        //取出商店資料
                        NodeList merchantList = doc.getElementsByTagName("T4211");
                        // The count of T4211 elements across the whole document sets how many
                        // items are built; index k selects the k-th occurrence of each child tag
                        // through getChildValue.
                        if (merchantList.getLength() > 0) {
                            for (int k = 0; k < merchantList.getLength(); k++) {
                                MerchantInfoItem item = new MerchantInfoItem();
                                String T421101 = parser.getChildValue(element, "T421101", k);
                                String T421102 = parser.getChildValue(element, "T421102", k);
                                String T421103 = parser.getChildValue(element, "T421103", k);
                                String T421105 = parser.getChildValue(element, "T421105", k);
                                String T421107 = parser.getChildValue(element, "T421107", k);
                                String T421110 = parser.getChildValue(element, "T421110", k);
                                String T421112 = parser.getChildValue(element, "T421112", k);

                                T421101 = StringCheck.checkStringNotNull(T421101);
                                T421102 = StringCheck.checkStringNotNull(T421102);
                                T421103 = StringCheck.checkStringNotNull(T421103);
                                T421105 = StringCheck.checkStringNotNull(T421105);
                                T421107 = StringCheck.checkStringNotNull(T421107);
                                T421110 = StringCheck.checkStringNotNull(T421110);
                                T421112 = StringCheck.checkStringNotNull(T421112);

                                item.setT421101(T421101);
                                item.setT421102(T421102);
                                item.setT421103(T421103);
                                item.setT421105(T421105);
                                item.setT421107(T421107);
                                item.setT421110(T421110);
                                item.setT421112(T421112);
                                merchantArray.add(item);
                            }
                        }
                    }
                }
            }

            // This check runs after the loop, so a non-"00" code still returns merchantArray after
            // broadcasting; only a null context turns the result into null, and then nothing is
            // broadcast.
            if (!responseCode.equals("00")) {

                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", responseMessage);
                if (context == null)
                    return null;
                context.sendBroadcast(intent);
            }
            // On "00" with no T4211 elements the result is an empty list, not null, which lets
            // callers tell an empty success apart from an error.
            return merchantArray;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");//網路發生錯誤，請稍後再試。(-10)
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");//網路發生錯誤，請稍後再試。(-11)
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");//網路發生錯誤，請稍後再試。(-4)
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");//網路發生錯誤，請稍後再試。(-2)
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");//網路發生錯誤，請稍後再試。(-1)
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent);
        }

        // Every exception path ends here, so callers see null on error, as distinct from the list
        // returned on a completed exchange.
        return null;
    }


}
