/*
 * Runs a receipt-detail request on a background thread and reports the outcome through app-local
 * broadcasts. doInBackground calls currentReceiptDetailConnect, which builds a tagged <Trans>
 * message from the constructor arguments and device data. It Triple-DES encodes and URL-encodes
 * that message into a SOAP envelope, then reverses those steps on the reply and reads TransXML
 * fields into a map. The result code, error message and map are left in public fields, which
 * onPostExecute reads on the main thread to send RECEIPT_UPDATE_RESULT. Network or parsing
 * failures also send API_RESPONSE_CODE_FAILED from the worker thread, with a negative code.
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
 * The params passed to execute are ignored; every input comes from the constructor and the
 * context.
 */
public class SendQRCodeAsync extends AsyncTask<String, Void, Void> {

    public Context mContext;
    /**
     * Only errorMsg gets the empty-string initializer, so resultCode starts null. Both are written
     * on the worker thread and read in onPostExecute, which AsyncTask runs after doInBackground
     * returns.
     */
    public String resultCode, errorMsg = "";
    public String cardNumber, logonPassword,firstString,secondString;
    /**
     * Stays null unless the reply is fully parsed, so a failed request broadcasts no map.
     */
    public HashMap<String, String> hashMap;

    public SendQRCodeAsync(Context mContext, String cardNumber, String logonPassword, String firstString, String secondString) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    @Override
    public Void doInBackground(String... params) {
        // The returned map is dropped here; results reach onPostExecute only through the fields.
        currentReceiptDetailConnect(mContext, cardNumber, logonPassword, firstString, secondString);
        return null;
    }

    @Override
    public void onPostExecute(final Void v) {
        super.onPostExecute(v);

        // Only the exact code "00" counts as success. A null code, which remains after any caught
        // exception, takes the else branch.
        if (resultCode != null && resultCode.equals("00")) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", resultCode);
            broadcastIntent.putExtra("QRCodeScanResult", hashMap);
            broadcastIntent.setAction("RECEIPT_UPDATE_RESULT");
            // With no context nothing is broadcast, and the intent built above is discarded.
            if (mContext == null)
                return;
            // setPackage limits delivery to receivers inside this app's package.
            broadcastIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(broadcastIntent);
        } else {
            // This branch also runs after a caught exception. Listeners then get a
            // RECEIPT_UPDATE_RESULT with a null code, in addition to the API_RESPONSE_CODE_FAILED
            // broadcast already sent from the worker.
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", resultCode);
            broadcastIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            broadcastIntent.setAction("RECEIPT_UPDATE_RESULT");
            if (mContext == null)
                return;
            broadcastIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    private HashMap<String, String> currentReceiptDetailConnect(Context context, String cardNumber, String logonPassword, String firstString, String secondString){
        // Request path: each value is wrapped as a tag inside <Trans>, the whole is Triple-DES
        // encoded, URL-encoded as UTF-8 and placed as text in receiveData. The reply is undone in
        // the reverse order: strip the envelope, URL-decode, then Triple-DES decode.
        try {
            // Send the encrypted request inside a SOAP envelope and strip the SOAP wrapper from the response
            String s = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>"
                    + URLEncoder.encode(TripleDESUtils.encode(new StringBuilder()
                    .append("<Trans>")
                    .append(ConnectData.xmlTag("0100", "0200"))
                    .append(ConnectData.xmlTag("0200", cardNumber))
                    .append(ConnectData.xmlTag("0232", logonPassword))
                    .append(ConnectData.xmlTag("0300", "528070"))
                    .append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()))
                    .append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()))
                    .append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)))
                    .append(ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)))
                    .append(ConnectData.xmlTag("5503", secondString))
                    .append(ConnectData.xmlTag("5509", "A"))
                    .append(ConnectData.xmlTag("5575", firstString))
                    .toString() + "</Trans>"), "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // The prefix and suffix removed above must match the server's reply character for
            // character, including attribute order. If they differ, the string passed on here
            // still contains the SOAP envelope.
            String xml = URLDecoder.decode(s, "utf-8");
            String decodeXML = TripleDESUtils.decode(xml);

            XMLParser parser = new XMLParser();
            Document doc1 = parser.getDomElement(decodeXML);
            // Every TransXML element is visited; when there are several, the later element's code
            // and message overwrite the earlier ones.
            NodeList nl = doc1.getElementsByTagName("TransXML");
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // 解析T3900
                resultCode = parser.getValue(e, "T3900");
                // A missing or empty T3900 becomes "96", so after this step resultCode is neither
                // null nor empty for any element that was read.
                if (resultCode == null || resultCode.equals("")) {
                    resultCode = "96";
                }

                // 解析T3920
                String t3920 = parser.getValue(e, "T3920");
                // errorMsg changes only for a non-empty T3920. An empty or absent one keeps the
                // previous message or the initial empty string.
                if (t3920 != null) {
                    if (!t3920.equals(""))
                        errorMsg = t3920;
                }

                if (resultCode != null && !resultCode.equals("")) {
                    // For example, T3900 "00" leads into reading the detail groups below, while
                    // "05" is replaced by "96" in the else branch and any T3920 text stays in
                    // errorMsg.
                    if (resultCode.equals("00")) {

                        // The counts are taken from the whole document, while values are read by
                        // index j under the current element e.
                        NodeList T5549nl = doc1.getElementsByTagName("T5549");
                        NodeList T5538nl = doc1.getElementsByTagName("T5538");
                        NodeList T5532nl = doc1.getElementsByTagName("T5532");

                        doc1.getElementsByTagName("T5580");
                        String T553206value, T553202value, T553810value, T554913value;
                        String resInstCode, execTime, execDate;

                        // 先確認有幾筆5532
                        int T5532Count = T5532nl.getLength();

                        // 取出資料
                        if (T5532Count > 0) {
                            for (int j = 0; j < T5532nl.getLength(); j++) {
                                T553206value = parser.getChildValue(e, "T553206", j);

                                T553202value = parser.getChildValue(e, "T553202", j);

                                T553206value = StringCheck.checkStringNotNull(T553206value);
                                T553202value = StringCheck.checkStringNotNull(T553202value);

                                // All three groups write into one map with fixed keys, and each
                                // group sets "tag" in turn. With entries in all three groups,
                                // "tag" ends as "T5549" and each key holds the value from the last
                                // index read.
                                map.put("tag", "T5532");
                                map.put("T553202", T553202value);
                                map.put("T553206", T553206value);
                            }
                        }

                        if (T5538nl.getLength() > 0) {
                            for (int j = 0; j < T5538nl.getLength(); j++) {
                                resInstCode = parser.getChildValue(e, "T553809", j);

                                T553810value = parser.getChildValue(e, "T553810", j);

                                execTime = parser.getChildValue(e, "T553811", j);

                                execDate = parser.getChildValue(e, "T553814", j);

                                resInstCode = StringCheck.checkStringNotNull(resInstCode);
                                T553810value = StringCheck.checkStringNotNull(T553810value);
                                execTime = StringCheck.checkStringNotNull(execTime);
                                execDate = StringCheck.checkStringNotNull(execDate);

                                map.put("tag", "T5538");
                                map.put("T553809", resInstCode);
                                map.put("T553810", T553810value);
                                map.put("T553811", execTime);
                                map.put("T553814", execDate);
                            }
                        }

                        if (T5549nl.getLength() > 0) {
                            for (int j = 0; j < T5549nl.getLength(); j++) {
                                T554913value = parser.getChildValue(e, "T554913", j);

                                T554913value = StringCheck.checkStringNotNull(T554913value);

                                map.put("tag", "T5549");
                                map.put("T554913", T554913value);
                            }
                        }
                    } else {
                        // Any code other than "00" is collapsed to "96", so listeners never see
                        // the server's original value.
                        resultCode = "96";
                    }
                }
            }
            // The field is set only on this success path; the catch blocks below return null and
            // leave it unchanged.
            hashMap = map;
            return map;
        }catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", "-10");
            broadcastIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", "-11");
            broadcastIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
            return null;
        } catch (final IOException e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", "-4");
            broadcastIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
            return null;
        } catch (final NullPointerException e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", "-2");
            broadcastIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("ApiResponseCode", "-1");
            broadcastIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return null;
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
            return null;
        }
    }
}
