/*
 * Fetches one card's e-wallet usage records for one calendar month on a background thread and
 * returns them as a list of RedeemUsageHistoryItem. The constructor stores the context, card
 * number, password and yyyyMM month, and doInBackground passes them to one method. That method
 * builds a tagged request, 3DES-encrypts it and URL-encodes it into a SOAP envelope, then posts
 * it. It strips the reply envelope, URL-decodes, decrypts and parses the XML. A non-"00" result
 * code or any thrown exception is reported by broadcasting an API_RESPONSE_CODE_FAILED intent, and
 * the code and message also stay readable in public fields after the task runs.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.RedeemUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 取得電子錢包使用明細
 */
public class EWalletUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {

    /**
     * Used for the device and merchant values in the request and as the sender of failure
     * broadcasts; when it is null, failures return null without any broadcast.
     */
    public Context context;

    public String cardNumber;
    public String logonPassword;
    /**
     * Expected as yyyyMM, because the start date is formed by appending "01"; any other shape
     * makes the date parse throw, and the generic -1 handler reports it.
     */
    public String yearMonth;

    /**
     * Holds T3900 from the reply, or "96" when that value is null or empty; "00" means success. It
     * stays null if the reply has no TransXML element.
     */
    public String responseCode;
    /**
     * Starts empty so a failure broadcast carries an empty message when the server sends no T3920
     * text.
     */
    public String responseErrorMsg = "";

    // Constructor
    public EWalletUsageHistoryAsync(Context c, String cardNo, String pw, String ym) {
        this.context = c;
        this.cardNumber = cardNo;
        this.logonPassword = pw;
        this.yearMonth = ym;
    }

    /**
     * The varargs given to execute are ignored, and all inputs come from the constructor. An empty
     * list means either success with no records or a non-"00" code that was broadcast; null means
     * an exception occurred, or a failure was found with no context.
     */
    @Override
    public ArrayList<RedeemUsageHistoryItem> doInBackground(String... params) {
        return checkEWalletUsageHistoryConnect(context, cardNumber, logonPassword, yearMonth);
    }

    private ArrayList<RedeemUsageHistoryItem> checkEWalletUsageHistoryConnect(Context context, String cardNumber, String logonPassword, String yearMonth) {

        try {
            String start_date = yearMonth + "01";

            SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
            Date date = s.parse(start_date);
            // The end date is the last day of the month: set day 1, step forward one month, then
            // back one day. So yyyy04 gives yyyy0401 to yyyy0430, and February ends on its 28th or
            // 29th without special handling.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            String end_date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());

            // ReceiveData START
            String Input = "";
            // Each value is wrapped by ConnectData.xmlTag under its numeric tag and concatenated
            // in this order; 1301 and 1302 carry the computed date range.
            Input += ConnectData.xmlTag("0100", "0100");
            Input += ConnectData.xmlTag("0200", cardNumber);
            Input += ConnectData.xmlTag("0232", logonPassword);
            Input += ConnectData.xmlTag("0300", "217600"); // Processor Code
            Input += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            Input += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            Input += ConnectData.xmlTag("1301", start_date);
            Input += ConnectData.xmlTag("1302", end_date);
            Input += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            Input += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
            Input += ConnectData.xmlTag("5509", "A");

            String TransXML = "<Trans>" + Input + "</Trans>";

            // The whole Trans document is encrypted, and the ciphertext is then URL-encoded so it
            // can sit as text inside the receiveData element.
            String transData = TripleDESUtils.encode(TransXML); // 3DES 加密

            String connectOutputPart1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                    "<receiveData>";
            String connectOutputPart2 = "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            String soapString = connectOutputPart1 + URLEncoder.encode(transData, "utf-8") + connectOutputPart2;

            String connectResultStr = HttpConnectUtils.HttpConnectAddSoap(soapString);

            String connectResultStr1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\">" +
                    "<ChiefPosServiceResult>";
            String connectResultStr2 = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

            // The reply is unwrapped by removing the exact prefix and suffix text rather than by
            // XML parsing. This works only when the server's envelope text matches these strings
            // character for character; otherwise the decode or parse below throws into a catch
            // block.
            String connectResultParsed = connectResultStr.replace(connectResultStr1, "").replace(connectResultStr2, "");

            String connectResultParsedDecode = URLDecoder.decode(connectResultParsed, "utf-8");

            // These steps undo the request steps in reverse order: URL-decode first, then
            // 3DES-decrypt.
            String ResultXml = TripleDESUtils.decode(connectResultParsedDecode); // 3DES 解密

            // XML Parse:
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(ResultXml);
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<RedeemUsageHistoryItem> mRedeemUsageHistoryItemList = new ArrayList<>();

            // Each TransXML element overwrites responseCode, and overwrites responseErrorMsg when
            // it is non-empty, so with several elements the last one decides the outcome.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                responseCode = parser.getValue(e, "T3900");
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96"; // 失敗
                }

                String responseTemp = parser.getValue(e, "T3920");
                if (responseTemp != null && !responseTemp.equals("")) {
                    responseErrorMsg = responseTemp;
                }

                if (responseCode.equals("00")) {
                    // Redeem Usage History
                    NodeList mRedeemUsageHistory = doc.getElementsByTagName("T5567");

                    // Redeem Usage History Items
                    if (mRedeemUsageHistory.getLength() > 0) {
                        // The record count comes from every T5567 element in the whole document,
                        // while each field is read from element e at the same index j through
                        // getChildValue.
                        for (int j = 0; j < mRedeemUsageHistory.getLength(); j++) {
                            RedeemUsageHistoryItem mItem = new RedeemUsageHistoryItem();

                            // T556701, T556707, T556708 and T556709 go through
                            // StringParser.formatTheNumber only when non-empty; null or empty
                            // values are stored unchanged.
                            String mystr = parser.getChildValue(e, "T556701", j);
                            if (mystr != null && !mystr.equals("")) {
                                mItem.setT556701(StringParser.formatTheNumber(mystr));
                            } else {
                                mItem.setT556701(mystr);
                            }

                            mItem.setT556702(parser.getChildValue(e, "T556702", j));

                            mItem.setT556703(parser.getChildValue(e, "T556703", j));
                            mItem.setT556704(parser.getChildValue(e, "T556704", j));
                            mItem.setT556705(parser.getChildValue(e, "T556705", j));
                            mItem.setT556706(parser.getChildValue(e, "T556706", j));

                            String mReceiveAmount = parser.getChildValue(e, "T556707", j);
                            if (mReceiveAmount != null && !mReceiveAmount.equals("")) {
                                mItem.setT556707(StringParser.formatTheNumber(mReceiveAmount));
                            } else {
                                mItem.setT556707(mReceiveAmount);
                            }

                            String mPerformAmount = parser.getChildValue(e, "T556708", j);
                            if (mPerformAmount != null && !mPerformAmount.equals("")) {
                                mItem.setT556708(StringParser.formatTheNumber(mPerformAmount));
                            } else {
                                mItem.setT556708(mPerformAmount);
                            }

                            String mRefundAmount = parser.getChildValue(e, "T556709", j);
                            if (mRefundAmount != null && !mRefundAmount.equals("")) {
                                mItem.setT556709(StringParser.formatTheNumber(mRefundAmount));
                            } else {
                                mItem.setT556709(mRefundAmount);
                            }

                            mItem.setT556710(parser.getChildValue(e, "T556710", j));
                            mItem.setT556713(parser.getChildValue(e, "T556713", j));

                            mRedeemUsageHistoryItemList.add(mItem);
                        }
                    }
                }
            }

            // If the reply held no TransXML element, responseCode is still null here, so this
            // check throws NullPointerException and the -2 handler below reports it.
            if (!responseCode.equals("00")) { // 00:成功

                Intent intent = new Intent();

                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", responseErrorMsg);

                // With no context there is no one to notify, so null is returned instead of the
                // empty list.
                if (context == null) {
                    return null;
                } else {
                    context.sendBroadcast(intent);
                }
            }

            return mRedeemUsageHistoryItemList;

        } catch (NullPointerException e) {
            // Each handler maps its exception type to a distinct negative code, which also appears
            // in the message text, then broadcasts it when a context exists.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (IOException e) {

            // I/O failures other than the two subclasses caught above end up here.
            // ClientProtocolException and SocketTimeoutException extend IOException, so their
            // clauses must stay ahead of this one to keep the codes -10 and -11.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (Exception e) {
            // A catch-all that also receives the ParseException from a malformed yearMonth.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            } else {
                context.sendBroadcast(intent);
            }

        }
        // Reached after any handled exception, whether or not a broadcast was sent.
        return null;
    }
}
