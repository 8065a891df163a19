/*
 * Requests lucky-game details for a card and logon password from the ChiefPos SOAP service on a
 * background thread, and delivers the outcome by broadcast. doInBackground calls
 * getLuckyGameInfoConnect with the constructor's values. That method builds the tagged
 * transaction, encrypts it and URL-encodes it into a SOAP envelope, and posts it. It then strips
 * and decrypts the reply and collects T5532, T5538 and T5549 values into a map. On a 00 status it
 * sends API_RESPONSE_CODE_SUCCESS with the map and sets the shared GlobalData.awardMessage;
 * otherwise it sends API_RESPONSE_CODE_FAILED with a code and message.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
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

public class GetLuckyGameInfoAsync extends AsyncTask<String, Void, Void> {
    public Context mContext;
    public String cardNumber;
    public String logonPassword;
    /**
     * errorCode stays null until a TransXML element is read; errorMsg keeps its empty start value
     * unless a non-empty T3920 arrives.
     */
    public String errorCode, errorMsg = "";
    /**
     * Starts as an empty map and is replaced only when parsing yields at least one entry, so a
     * success broadcast can carry an empty map.
     */
    public HashMap<String, String> hashMap = new HashMap<>();

    public GetLuckyGameInfoAsync(Context context, String cardNumber, String logonPassword) {
        mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
    }

    /**
     * Returns nothing; every outcome, exceptions included, is reported only by broadcast, and
     * nothing is sent when context is null.
     */
    private void getLuckyGameInfoConnect(Context context, String cardNumber, String logonPassword) {
        String transXML, transBody, url, response, decrypt;

        try {
            XMLParser parser = new XMLParser();
            transBody = "";
            // Unlike the food query, this request sends 0100 as its first value, adds the logon
            // password under 0232, uses the member merchant ID for 4200 and sets 4221 to APP-GAME.
            transBody += ConnectData.xmlTag("0100", "0100");
            transBody += ConnectData.xmlTag("0200", cardNumber);
            transBody += ConnectData.xmlTag("0232", logonPassword);
            transBody += ConnectData.xmlTag("0300", "249271");
            transBody += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            transBody += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            transBody += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            transBody += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
            transBody += ConnectData.xmlTag("4221", "APP-GAME");
            transBody += ConnectData.xmlTag("5509", "A");

            transXML = "<Trans>" + transBody + "</Trans>";

            url = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                    "<receiveData>" + URLEncoder.encode(TripleDESUtils.encode(transXML), "utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            response = (HttpConnectUtils.HttpConnectAddSoap(url));

            // The envelope is stripped by exact text replacement, so the reply must match this
            // prefix and the suffix below character for character.
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            decrypt = (TripleDESUtils.decode(URLDecoder.decode(response, "utf-8")));
            Document doc = parser.getDomElement(decrypt);
            NodeList nl = doc.getElementsByTagName("TransXML");

            // One map is shared by all three groups below, so keys written later overwrite earlier
            // ones.
            HashMap<String, String> temp = new HashMap<>();

            for (int i = 0; i<nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Status and message are read from every TransXML element, so when there are
                // several elements the last one decides errorCode.
                errorCode = parser.getValue(e, "T3900");
                String tempErrorMsg = parser.getValue(e, "T3920");
                if (tempErrorMsg != null &&  !tempErrorMsg.equals("")) {
                    errorMsg = tempErrorMsg;
                }
                if (errorCode != null && errorCode.equals("00")) {
                    // The counts come from the whole document, while the values are read from the
                    // current element e by index j.
                    NodeList nl49 = doc.getElementsByTagName("T5549");
                    NodeList nl38 = doc.getElementsByTagName("T5538");
                    NodeList nl32 = doc.getElementsByTagName("T5532");
                    if (nl32.getLength()>0) {
                        // Each pass writes to the same keys, so only the values for the last index
                        // survive the loop. For example, with three T5532 nodes, indexes 0, 1 and
                        // 2 are read and only index 2's values are kept.
                        for (int j = 0; j < nl32.getLength(); j++) {
                            String T553206 = parser.getChildValue(e, "T553206", j);
                            String T553202 = parser.getChildValue(e, "T553202", j);
                            T553202 = StringCheck.checkStringNotNull(T553202);
                            T553206 = StringCheck.checkStringNotNull(T553206);
                            // The "tag" key is overwritten by each group in the order T5532,
                            // T5538, T5549, so it ends up naming the last group that had entries.
                            temp.put("tag", "T5532");
                            temp.put("T553206", T553206);
                            temp.put("T553202", T553202);
                        }
                    }
                    if (nl38.getLength()>0) {
                        for (int j = 0; j < nl38.getLength(); j++) {
                            String T553805 = parser.getChildValue(e, "T553805", j);
                            String T553809 = parser.getChildValue(e, "T553809", j);
                            String T553810 = parser.getChildValue(e, "T553810", j);
                            String T553811 = parser.getChildValue(e, "T553811", j);
                            String T553814 = parser.getChildValue(e, "T553814", j);
                            T553805 = StringCheck.checkStringNotNull(T553805);
                            T553809 = StringCheck.checkStringNotNull(T553809);
                            T553810 = StringCheck.checkStringNotNull(T553810);
                            T553811 = StringCheck.checkStringNotNull(T553811);
                            T553814 = StringCheck.checkStringNotNull(T553814);
                            temp.put("tag", "T5538");
                            temp.put("T553805", T553805);
                            temp.put("T553809", T553809);
                            temp.put("T553810", T553810);
                            temp.put("T553811", T553811);
                            temp.put("T553814", T553814);
                        }
                    }
                    if (nl49.getLength()>0) {
                        for (int j = 0; j < nl49.getLength(); j++) {
                            String T554913 = parser.getChildValue(e, "T554913", j);
                            T554913 = StringCheck.checkStringNotNull(T554913);
                            temp.put("tag", "T5549");
                            temp.put("T554913", T554913);
                        }
                    }
                    // Written to shared static state on every successful element, whether or not
                    // any group was found.
                    GlobalData.awardMessage = parser.getValue(e, "T5574");
                }
            }

            if (temp.size() > 0) {
                hashMap = temp;
            }

            // Covers both an empty T3900 and a reply with no TransXML element, where errorCode is
            // still null; both are reported as 96.
            if (errorCode == null || errorCode.equals("")) {
                errorCode = "96"; // 錯誤碼空字串
            }

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", errorCode);
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            // Code and message go out in both cases, but only a 00 status attaches the map, as a
            // Serializable extra under GetLuckyGameResult.
            if (!errorCode.equals("00")) {
                intent.setAction("API_RESPONSE_CODE_FAILED");
            } else {
                intent.setAction("API_RESPONSE_CODE_SUCCESS");
                intent.putExtra("GetLuckyGameResult", hashMap);
            }
            // This check comes after parsing, so with no context the whole request still runs and
            // awardMessage is still updated, but nothing is broadcast.
            if (context == null) return;
            context.sendBroadcast(intent);

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so they must
            // stay above its handler to keep codes -10 and -11. Each handler sends the same text
            // with its code appended.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(intent);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(intent);

        } catch (NullPointerException e) {
            // NullPointerException is not an IOException, so placing this handler before the
            // IOException handler does not change which handler runs.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(intent);

        } catch (Exception e) {
            // Any other exception is reported as -1.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(intent);

        }
    }

    @Override
    public Void doInBackground(String... params) {
        // Runs on the worker thread, ignores params and returns null; callers get results only
        // through the broadcasts and the public fields.
        getLuckyGameInfoConnect(mContext, cardNumber, logonPassword);
        return null;
    }
}
