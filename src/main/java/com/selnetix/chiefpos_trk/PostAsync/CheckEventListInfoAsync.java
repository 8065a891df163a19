/*
 * Runs one of two SOAP requests to the ChiefPos service on a background thread and reports
 * failures by broadcast. doInBackground picks the path from isSendInfoOrNot. The check path builds
 * a fixed tag header, encrypts it with TripleDESUtils and URL-encodes it. The send path appends
 * the caller's requestData to nearly the same header and only URL-encodes it. Both strip the SOAP
 * envelope from the reply, parse the TransXML elements and read the T3900 result code, keeping the
 * state in the shared errorCode and errorMsg fields. Any non-"00" code or exception becomes an
 * API_RESPONSE_CODE_FAILED broadcast limited to the app's own package.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The String result of doInBackground is the only value returned to the caller. Errors reach the
 * rest of the app only through broadcasts.
 */
public class CheckEventListInfoAsync extends AsyncTask<String, Void, String> {

    public String cardNumber;
    public String logonPassword;
    public boolean isSendInfoOrNot;
    public String requestData;
    /**
     * Holds the last T3900 value seen. It starts as null, so a reply with no TransXML element
     * leaves it null. The later equals check then throws a NullPointerException, which is reported
     * as code "-2".
     */
    public String errorCode;
    public Context mContext;
    /**
     * Keeps the last non-empty T3920 text read from any TransXML element. It stays empty when the
     * server sends none, and it is sent as the failure message.
     */
    public String errorMsg = "";

    /**
     * @param isSendInfoOrNot false to check campaign info, true to send it together with requestData
     */
    public CheckEventListInfoAsync(Context context, String cardNumber, String logonPassword, boolean isSendInfoOrNot, String requestData) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.isSendInfoOrNot = isSendInfoOrNot;
        this.requestData = requestData;
    }

    /**
     * The String arguments are ignored. All inputs come from the constructor.
     */
    @Override
    public String doInBackground(String... string) {
        if (!this.isSendInfoOrNot) {
            return checkCampaignInfoConnect(mContext, cardNumber, logonPassword);
        } else {
            return sendCampaignInfoConnect(mContext, cardNumber, logonPassword, requestData);
        }

    }

    /**
     * Returns the reply body after the envelope is stripped but before it is URL-decoded and
     * decrypted, and only when a TransXML element reports "00". In every other case it returns ""
     * after a failure broadcast, or after no broadcast when context is null.
     */
    private String checkCampaignInfoConnect(Context context, String cardNum, String logonPW) {
        try {
            String resultStr;
            String decodeStr;
            StringBuilder sb = new StringBuilder();
            // The only difference from the header built in sendCampaignInfoConnect is the 0230
            // value: "I" here, "A" there.
            String transData =
                    sb.append(ConnectData.xmlTag("0100", "0300")).append(ConnectData.xmlTag("0200", cardNum)).append(ConnectData.xmlTag("0230", "I"))
                            .append(ConnectData.xmlTag("0232", logonPW)).append(ConnectData.xmlTag("0300", "272500")).append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()))
                            .append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()))
                            .append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)))
                            .append(ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)))
                            .append(ConnectData.xmlTag("5509", "A")).toString();
            resultStr = HttpConnectUtils.HttpConnectAddSoap(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>"
                            +
                            URLEncoder.encode(
                                    TripleDESUtils.encode(
                                            "<Trans>" +
                                                    transData +
                                                    "</Trans>"),
                                    "utf-8") +
                            "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
            // The envelope is removed by exact text match. If the server's prefix differs in any
            // character, including attribute order, nothing is removed and the whole envelope goes
            // on to decoding.
            resultStr = resultStr.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "");
            resultStr = resultStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            decodeStr = TripleDESUtils.decode(URLDecoder.decode(resultStr, "utf-8"));
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(decodeStr); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");


            // Each TransXML element is checked in document order. The first one carrying "00" ends
            // the method at once, so its T3920 message is never read and no broadcast is sent.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                errorCode = parser.getValue(e, "T3900");

                if (errorCode != null) {
                    if (errorCode.equals("00")) {
                        return resultStr;
                    }
                }

                String msg = parser.getValue(e, "T3920");
                if (msg != null) {
                    if (!msg.equals("")) {
                        errorMsg = msg;
                    }
                }
            }

            // This is reached only when no element returned "00", so the broadcast always reports
            // a failure. A null errorCode throws here and is caught as "-2".
            if (!errorCode.equals("00")) {
                Intent it = new Intent();
                it.setAction("API_RESPONSE_CODE_FAILED");
                it.putExtra("ApiResponseCode", errorCode);
                it.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a context the failure is dropped silently, and the method still returns
                // "".
                if (context != null) {
                    it.setPackage(context.getPackageName());
                    context.sendBroadcast(it);
                }
            }

        } catch (ClientProtocolException e) {

            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-10");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            it.setAction("API_RESPONSE_CODE_FAILED");

            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-11");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-2");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-4");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-1");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        }
        return "";

    }

    /**
     * Returns errorCode: "00" on success or the server's code on failure. It returns "" when an
     * exception is caught, or when the code is a failure and context is null.
     */
    private String sendCampaignInfoConnect(Context context, String cardNum, String logonPW, String reqData) {
        String rpcStr;
        String resultStr;
        try {
            StringBuilder sb = new StringBuilder();
            String tagStr =
                    sb.append(ConnectData.xmlTag("0100", "0300")).append(ConnectData.xmlTag("0200", cardNum)).
                            append(ConnectData.xmlTag("0230", "A")).append(ConnectData.xmlTag("0232", logonPW)).append(ConnectData.xmlTag("0300", "272500"))
                            .append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())).append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()))
                            .append(ConnectData.xmlTag("4100", ConnectData.getUDID(context))).append(ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)))
                            .append(ConnectData.xmlTag("5509", "A")).toString();

            // requestData is appended unescaped inside Trans, so it must already be a fragment of
            // xmlTag-style tags. A null value is concatenated as the text "null".
            tagStr = tagStr + reqData;

            rpcStr = HttpConnectUtils.HttpConnectAddSoap(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>"
                            +
                            URLEncoder.encode(
                                    "<Trans>" +
                                            tagStr +
                                            "</Trans>",
                                    "utf-8") +
                            "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
            rpcStr = rpcStr.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "");
            resultStr = URLDecoder.decode(rpcStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(resultStr); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");

            // One map is shared by every TransXML element and every pass of the event loop. Keys
            // are fixed, so later writes replace earlier values and the map ends up with at most
            // thirteen entries.
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                errorCode = parser.getValue(e, "T3900");

                if (errorCode != null) {
                    if (errorCode.equals("00")) {

                        // The T5568 search runs over the whole document, not just element e. Its
                        // count only sets how many times the fields are read.
                        NodeList eventList = doc.getElementsByTagName("T5568");
                        if (eventList.getLength() > 0) {
                            // Every pass reads the same thirteen tags from the TransXML element e,
                            // not from eventList item j. As a result, two T5568 nodes produce the
                            // same map as one.
                            for (int j = 0; j < eventList.getLength(); j++) {
                                String num = parser.getValue(e, "T3700");
                                String name = parser.getValue(e, "T556801");
                                String expireTime = parser.getValue(e, "T556802");
                                String imgUrl = parser.getValue(e, "T556803");
                                String linkUrl = parser.getValue(e, "T556804");
                                String openType = parser.getValue(e, "T556805");
                                String autoPopName = parser.getValue(e, "T556806");
                                String besiType = parser.getValue(e, "T556807");
                                String acceptArea = parser.getValue(e, "T556808");
                                String acceptEvent = parser.getValue(e, "T556809");
                                String eveytime = parser.getValue(e, "T556810");
                                String activity = parser.getValue(e, "T556811");
                                String outBound = parser.getValue(e, "T556812");

                                // Each value goes through StringCheck.checkStringNotNull before it
                                // is stored, so the map never receives values straight from
                                // getValue.
                                num = StringCheck.checkStringNotNull(num);
                                name = StringCheck.checkStringNotNull(name);
                                expireTime = StringCheck.checkStringNotNull(expireTime);
                                imgUrl = StringCheck.checkStringNotNull(imgUrl);
                                linkUrl = StringCheck.checkStringNotNull(linkUrl);
                                openType = StringCheck.checkStringNotNull(openType);
                                autoPopName = StringCheck.checkStringNotNull(autoPopName);
                                besiType = StringCheck.checkStringNotNull(besiType);
                                acceptArea = StringCheck.checkStringNotNull(acceptArea);
                                acceptEvent = StringCheck.checkStringNotNull(acceptEvent);
                                eveytime = StringCheck.checkStringNotNull(eveytime);
                                activity = StringCheck.checkStringNotNull(activity);
                                outBound = StringCheck.checkStringNotNull(outBound);

                                //put value in hashMap
                                map.put("T3700", num);
                                map.put("T556801", name);
                                map.put("T556802", expireTime);
                                map.put("T556803", imgUrl);
                                map.put("T556804", linkUrl);
                                map.put("T556805", openType);
                                map.put("T556806", autoPopName);
                                map.put("T556807", besiType);
                                map.put("T556808", acceptArea);
                                map.put("T556809", acceptEvent);
                                map.put("T556810", eveytime);
                                map.put("T556811", activity);
                                map.put("T556812", outBound);
                            }
                        }

                        // The map is broadcast even when no T5568 node was found, in which case it
                        // is empty. This happens once for every TransXML element that reports
                        // "00". The context is not null-checked here, so a null context throws and
                        // is reported as "-2" with no broadcast sent.
                        if (isCreditCardEvent(reqData)) { //刷卡活動領取
                            Intent intent = new Intent();
                            intent.setAction("GET_EVENT_CREDIT_CARD_DATA_BS");
                            Bundle bundle = new Bundle();
                            // HashMap is Serializable, which lets the whole map travel in the
                            // Bundle under the key "tag".
                            bundle.putSerializable("tag", map);
                            intent.putExtra("bundle", bundle);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        }
                    }
                }

                // Unlike the check path, a "00" element does not leave the loop, so its T3920 text
                // is still collected.
                String msg = parser.getValue(e, "T3920");
                if (msg != null) {
                    if (!msg.equals("")) {
                        errorMsg = msg;
                    }
                }
            }

            // When the last TransXML element reported "00", no failure is broadcast even if
            // earlier ones failed, because errorCode holds only the last code.
            if (!errorCode.equals("00")) {
                Intent it = new Intent();
                it.setAction("API_RESPONSE_CODE_FAILED");
                it.putExtra("ApiResponseCode", this.errorCode);
                it.putExtra("ApiResponseErrorMsg", this.errorMsg);
                if (context == null) {
                    return "";
                }
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
            return errorCode;

        } catch (ClientProtocolException e) {

            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-10");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            it.setAction("API_RESPONSE_CODE_FAILED");

            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-11");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-2");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-4");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent it = new Intent();
            it.putExtra("ApiResponseCode", "-1");
            it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            it.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                it.setPackage(context.getPackageName());
                context.sendBroadcast(it);
            }
        }
        return "";
    }

    /**
     * 刷卡活動領取
     */
    public static boolean isCreditCardEvent(String requestData) {
        // Both values are taken from the outgoing requestData, not from the server reply.
        String activityInitiaFlag = StringParser.getT556807(requestData);
        String campaignProjectName = StringParser.getT556808(requestData);

        // It returns true only when the T556807 value is exactly "000" and the T556808 value is
        // non-empty and not "000". For example, "000" with "001" gives true, while "000" with
        // "000", or "001" with anything, gives false. A null or empty value on either side gives
        // false.
        if (activityInitiaFlag != null && !activityInitiaFlag.equals("")) {
            if (campaignProjectName != null && !campaignProjectName.equals("")) {
                if (activityInitiaFlag.equals("000") && !campaignProjectName.equals("000")) {
                    return true;
                }
            }
        }
        return false;
    }

}
