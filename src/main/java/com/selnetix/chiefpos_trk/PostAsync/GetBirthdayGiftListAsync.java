/*
 * Fetches a member's birthday gift coupon list from a SOAP service on a background thread and
 * turns the reply into BirthdayItem objects. The constructor stores the context, card number,
 * password and two optional counts, and doInBackground passes them to getBirthdayGiftListConnect.
 * That method builds a tagged XML transaction, encrypts and URL-encodes it into a SOAP envelope
 * and posts it, then reverses those steps on the reply. The first TransXML element with result
 * code "00" yields the item list and updates the static CountItem counters and
 * GlobalData.birthdayCouponCount. Elements with other codes, and exceptions, broadcast an
 * API_RESPONSE_CODE_FAILED intent, and the task returns null unless some element reports "00".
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
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItem;
import com.selnetix.chiefpos_trk.InfoItem.CountItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The String params of the AsyncTask are never read; every input comes from the public fields set
 * in the constructor, and the result is a raw ArrayList of BirthdayItem, or null on failure.
 */
public class GetBirthdayGiftListAsync extends AsyncTask<String, Void, ArrayList> {
    /**
     * Starts as "" and takes the T3920 text of a failing element only when that text is non-empty;
     * it is the message sent in the failure broadcast.
     */
    public String errorMsg = "";
    public Context mContext;
    public String cardNumber;
    public String logonPassword;
    public String total_count_s;
    public String received_count_s;

    /**
     * Passing "" for either count makes the request omit the 5596 count group.
     */
    public GetBirthdayGiftListAsync(Context context, String idnumber, String password, String total_count, String received_count) {
        this.mContext = context;
        this.cardNumber = idnumber;
        this.logonPassword = password;
        this.total_count_s = total_count;
        this.received_count_s = received_count;

    }

    /**
     * Runs on the worker thread and returns the parsed list, or null after any error or when no
     * TransXML element reports "00".
     */
    private ArrayList<BirthdayItem> getBirthdayGiftListConnect(Context context, String cardNumber, String logonPassword, String total_count_s, String received_count_s) {
        // Replaced by each element's T3900 value inside the loop, then defaulted to "96" when that
        // value is missing.
        String api_response_code="";

        try {
            // Tags are concatenated in this fixed order into the body of a Trans element; the card
            // number and password travel inside that body and are encrypted with the rest when the
            // envelope is built.
            String s = ConnectData.xmlTag("0100", "0100")
                    + ConnectData.xmlTag("0200", cardNumber)//卡號
                    + ConnectData.xmlTag("0232", logonPassword)
                    + ConnectData.xmlTag("0300", "249170")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                    + ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context))
                    + ConnectData.xmlTag("4221", "APP")
                    + ConnectData.xmlTag("5509", "A");
            // The count group is added only when both counts are non-empty, so total "10" with
            // received "" sends no group. A null count makes equals throw, which lands in the
            // NullPointerException handler with code "-2".
            if (!total_count_s.equals("") && !received_count_s.equals("")) {
                s = s + ConnectData.xmlTag("5596",
                            ConnectData.xmlTag("559601", total_count_s)
                        + ConnectData.xmlTag("559603", received_count_s)

                );
            }
            // Wrapping order: Trans body, then TripleDES encoding, then UTF-8 URL encoding, then
            // placement inside receiveData.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>"
                    + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + s + "</Trans>"),"utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            // Network and protocol failures surface here as exceptions and are mapped to negative
            // codes by the handlers below.
            String response = HttpConnectUtils.HttpConnectAddSoap(xml);
            // replace is literal, so the prefix is removed only when the reply starts with this
            // exact text, attribute order included.
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Undoes the request encoding in reverse order: URL-decode first, then
            // TripleDES-decode, giving the plain Trans XML.
            response = URLDecoder.decode(response,"utf-8");
            response = TripleDESUtils.decode(response);

            XMLParser xmlParser = new XMLParser();
            // TransXML elements are examined in document order, and the first one with code "00"
            // ends the method.
            NodeList nodeList = xmlParser.getDomElement(response).getElementsByTagName("TransXML");
            ArrayList<BirthdayItem> birthdayItemList = new ArrayList<>();
            Element e;
            NodeList childNodeList;
            NodeList countNodeList;
            for (int i = 0; i < nodeList.getLength(); i++) {
                e = (Element) nodeList.item(i);
                api_response_code = xmlParser.getValue(e, "T3900");
                if (api_response_code != null && api_response_code.equals("00")) {
                    childNodeList = e.getElementsByTagName("T5549");
                    if (childNodeList.getLength() > 0) {
                        // One BirthdayItem is built for each T5549 element under e, and each
                        // getChildValue call passes the loop index j to pick that element's
                        // fields.
                        for (int j = 0; j < childNodeList.getLength(); j++) {
                            BirthdayItem birthdayItem = new BirthdayItem();
                            String T554901 = xmlParser.getChildValue(e, "T554901", j);  //票券ID
                            String T554902 = xmlParser.getChildValue(e, "T554902", j);  //禮物票券狀態
                            String T554903 = xmlParser.getChildValue(e, "T554903", j);  //禮物券起始日期
                            String T554904 = xmlParser.getChildValue(e, "T554904", j);  //禮物券截止日期
                            String T554905 = xmlParser.getChildValue(e, "T554905", j);  //門市標籤
                            String T554906 = xmlParser.getChildValue(e, "T554906", j);  //商品屬性
                            String T554907 = xmlParser.getChildValue(e, "T554907", j);  //商品名稱
                            String T554908 = xmlParser.getChildValue(e, "T554908", j);  //商品規格
                            String T554909 = xmlParser.getChildValue(e, "T554909", j);  //廠商id
                            String T554910 = xmlParser.getChildValue(e, "T554910", j);  //廠商名稱
                            String T554911 = xmlParser.getChildValue(e, "T554911", j);  //商品備註
                            String T554912 = xmlParser.getChildValue(e, "T554912", j);  //有效日數
                            String T554913 = xmlParser.getChildValue(e, "T554913", j);  //傳送通知方式
                            String T554914 = xmlParser.getChildValue(e, "T554914", j);  //傳送文字內容_訊息
                            String T554915 = xmlParser.getChildValue(e, "T554915", j);  //傳送文字內容_連結
                            String T554916 = xmlParser.getChildValue(e, "T554916", j);  //禮物券條碼/票券
                            String T554917 = xmlParser.getChildValue(e, "T554917", j);  //備註
                            String T554918 = xmlParser.getChildValue(e, "T554918", j);  //特約商店代號
                            String T554922 = xmlParser.getChildValue(e, "T554922", j);  //禮物券轉贈日期
                            String T554930 = xmlParser.getChildValue(e, "T554930", j);  //接收人手機號碼
                            String T554931 = xmlParser.getChildValue(e, "T554931", j);  //贈與人手機號碼
                            String T554936 = xmlParser.getChildValue(e, "T554936", j);  //租賃回收日期
                            String T554937 = xmlParser.getChildValue(e, "T554937", j);  //租賃愛心數量

                            birthdayItem.setT554901(T554901);   //票券ID
                            birthdayItem.setT554902(T554902);   //禮物票券狀態
                            birthdayItem.setT554903(T554903);   //禮物券起始日期
                            birthdayItem.setT554904(T554904);   //禮物券截止日期
                            birthdayItem.setT554905(T554905);   //門市標籤
                            birthdayItem.setT554906(T554906);   //商品屬性
                            birthdayItem.setT554907(T554907);   //商品名稱
                            birthdayItem.setT554908(T554908);   //商品規格
                            birthdayItem.setT554909(T554909);   //廠商id
                            birthdayItem.setT554910(T554910);   //廠商名稱
                            birthdayItem.setT554911(T554911);   //商品備註
                            birthdayItem.setT554912(T554912);   //有效日數
                            birthdayItem.setT554913(T554913);   //傳送通知方式
                            birthdayItem.setT554914(T554914);   //傳送文字內容_訊息
                            birthdayItem.setT554915(T554915);   //傳送文字內容_連結
                            birthdayItem.setT554916(T554916);   //禮物券條碼/票券
                            birthdayItem.setT554917(T554917);   //備註
                            birthdayItem.setT554918(T554918);   //特約商店代號
                            birthdayItem.setT554922(T554922);   //禮物券轉贈日期
                            birthdayItem.setT554930(T554930);   //接收人手機號碼
                            birthdayItem.setT554931(T554931);   //贈與人手機號碼
                            birthdayItem.setT554936(T554936);   //租賃回收日期
                            birthdayItem.setT554937(T554937);   //租賃愛心數量
                            birthdayItemList.add(birthdayItem);
                        }
                    }
                    countNodeList = e.getElementsByTagName("T5596");
                    if (countNodeList.getLength() > 0) {
                        // Each pass overwrites the static CountItem counters, so when several
                        // T5596 groups are present the last one's values remain.
                        for (int t = 0; t < countNodeList.getLength(); t++) {

                            String total_count = xmlParser.getChildValue(e, "T559601", t);//總數
                            String sent_coupon_count = xmlParser.getChildValue(e, "T559602", t);
                            String received_count = xmlParser.getChildValue(e, "T559603", t);
                            String coupon_total_count = xmlParser.getChildValue(e, "T559604", t);//總張數

                            // A value that fails checkIsNumber becomes 0, so "abc" or a missing
                            // value gives 0 while "12" gives 12; the same rule applies to the next
                            // three counts.
                            int total_count_int = StringCheck.checkIsNumber(total_count) == true ? Integer.valueOf(total_count) : 0;
                            int sent_coupon_count_int = StringCheck.checkIsNumber(sent_coupon_count) == true ? Integer.valueOf(sent_coupon_count) : 0;
                            int received_count_int = StringCheck.checkIsNumber(received_count) == true ? Integer.valueOf(received_count) : 0;
                            int coupon_total_count_int = StringCheck.checkIsNumber(coupon_total_count) == true ? Integer.valueOf(coupon_total_count) : 0;

                            CountItem.setTotal_count(total_count_int);
                            CountItem.setSent_count(sent_coupon_count_int);
                            CountItem.setReceived_count(received_count_int);
                            CountItem.setRecord_count(coupon_total_count_int);
                        }
                    }
                    // The first successful TransXML element is the result
                    GlobalData.birthdayCouponCount = childNodeList.getLength();
                    // The list can be empty when the element has no T5549 groups, and
                    // birthdayCouponCount was just set to that same T5549 count.
                    return birthdayItemList;
                }
                // A missing or empty result code is reported as "96", so the broadcast always
                // carries a code.
                if (api_response_code == null || api_response_code.equals("")) {
                    api_response_code = "96";
                }
                // Only a non-empty T3920 replaces errorMsg, so an earlier element's message
                // survives when a later one has none.
                String error_msg = xmlParser.getValue(e, "T3920");
                if (error_msg != null && !error_msg.equals("")) {
                    errorMsg = error_msg;
                }
                if (!api_response_code.equals("00")) {
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseCode", api_response_code);
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);
                    // Without a context no broadcast can be sent, so the method returns null at
                    // once instead of checking the remaining TransXML elements.
                    if (context == null) {
                        return null;
                    }
                    context.sendBroadcast(intent);
                }
            }
        } catch (ClientProtocolException ex) {
            // ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
            // their handlers must precede the IOException handler to be reached; each handler
            // broadcasts its own negative code ("-10" here) with the same message pattern.
            ex.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-10");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent1);
        } catch (SocketTimeoutException ex) {
            // A timeout is reported with code "-11".
            ex.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-11");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent1);
        } catch (IOException ex) {
            // Other I/O failures get "-4".
            ex.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-4");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent1);
        }catch (NullPointerException e){
            // Reached, for example, when a count field is null or when getDomElement yields no
            // document, since the chained getElementsByTagName call then throws.
            e.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-2");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent1);
        } catch (Exception ex) {
            // Any remaining exception is reported as "-1".
            ex.printStackTrace();
            Intent intent1 = new Intent();
            intent1.putExtra("ApiResponseCode", "-1");
            intent1.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent1.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null)
                context.sendBroadcast(intent1);
        }
        // Returned after every exception handler and when the loop ends without an element
        // reporting "00".
        return null;
    }

    /**
     * Ignores params and uses the values captured by the constructor, so callers start the task
     * with execute and no arguments needed.
     */
    @Override
    public ArrayList doInBackground(String... params) {


        return getBirthdayGiftListConnect(mContext, cardNumber, logonPassword, total_count_s, received_count_s);


    }
}
