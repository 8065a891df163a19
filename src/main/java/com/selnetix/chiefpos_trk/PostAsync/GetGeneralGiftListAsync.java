/*
 * Fetches a member's general gift coupon list from a SOAP gateway on a background thread and turns
 * the reply into MoreCouponItem objects. The request is built as tagged XML fields inside a Trans
 * element, encoded by TripleDESUtils, URL-encoded and put in a SOAP envelope. The reply goes back
 * through the same steps in reverse: the envelope text is stripped, the rest is URL-decoded,
 * decoded, and parsed into TransXML elements. Paging counts from the reply are written through
 * CountItem's static setters, so any code that reads CountItem shares that state. Failures are
 * never thrown to the caller; they are sent as a broadcast with action API_RESPONSE_CODE_FAILED,
 * and the task yields null.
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
import com.selnetix.chiefpos_trk.InfoItem.CountItem;
import com.selnetix.chiefpos_trk.InfoItem.MoreCouponItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The task's result is either the parsed coupon list or null; all request data comes from the
 * fields set in the constructor.
 */
public class GetGeneralGiftListAsync extends AsyncTask<String, Void, ArrayList> {
    public Context mContext;
    public String cardNumber;
    public String logonPassword;
    public String start_point;
    public String close_point;
    public String total_count_s;
    public String received_count_s;
    /**
     * Starts empty so the failure broadcast always carries a non-null string; a non-empty T3920
     * message from the server replaces it.
     */
    public String errorMsg = "";

    /**
     * The parameter order differs from the field order: the total and received counts come before
     * the start and close points, so callers must pass them in that order.
     */
    public GetGeneralGiftListAsync(Context context, String cardNumber, String logonPassword
            , String total_count_s, String received_count_s, String start_point, String close_point){
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.total_count_s = total_count_s;
        this.received_count_s = received_count_s;
        this.start_point = start_point;
        this.close_point = close_point;
    }

    @Override
    public ArrayList doInBackground(String... string) {
        return getGeneralGiftListConnect(mContext, cardNumber, logonPassword, total_count_s, received_count_s, start_point, close_point);
    }

    /**
     * Returns the list from the first TransXML element whose T3900 is "00". It returns null when
     * no element succeeds or when an exception is caught, and a broadcast has then been sent if a
     * context is present.
     */
    private ArrayList<MoreCouponItem> getGeneralGiftListConnect(Context context, String memberNumberData, String logonPWData, String totalCount, String receivedCount, String startPoint, String closePoint){
        //一般禮券serivice資料設定
        try {
            String transID = "0100";
            String Keys_MemberCardNumber = "0200";
            String Keys_LogonPWD = "0232";
            String Keys_ProcCode = "0300";
            String Keys_BenefitTotalBlocks = "0483";
            String Keys_BenefitUsedBlocks = "0484";
            String Keys_STAN = "1200";
            String Keys_LocalTransDate = "1300";
            String Keys_MobileId = "4100";
            String Keys_StoreId = "4200";
            String Keys_SourceFrom = "4221";
            String Keys_CouponListFilter = "5509";
            String Keys_CouponStartRange = "5596";
            String Keys_T559601 = "559601";
            String Keys_T559603 = "559603";

            String Values_TransID = "0100";
            String Values_ProcCode = "247100";
            String Values_MemberCardNumber = memberNumberData;
            String Values_LogonPWD = logonPWData;
            // Two zeros are appended to each point string, so a startPoint of "1" is sent as "100"
            // and a closePoint of "20" as "2000".
            String Values_BenefitTotalBlocks = startPoint + "00";
            String Values_BenefitUsedBlocks = closePoint + "00";
            // The STAN and the local date are taken from ConnectData at the moment each request is
            // built.
            String Values_STAN = ConnectData.getCurrentTimeString();
            String Values_LocalTransDate = ConnectData.getCurrentDateString();
            String Values_MobileId = ConnectData.getUDID(context);
            String Values_StoreId = ConnectData.getMemberMerchantID(context);
            String Values_SourceFrom = "APP";
            String Values_CouponListFilter = "A";
            String Values_T559601 = totalCount;
            String Values_T559603 = receivedCount;

            String xmlData = "";
            xmlData += ConnectData.xmlTag(transID, Values_TransID);
            xmlData += ConnectData.xmlTag(Keys_MemberCardNumber, Values_MemberCardNumber);
            xmlData += ConnectData.xmlTag(Keys_LogonPWD, Values_LogonPWD);
            xmlData += ConnectData.xmlTag(Keys_ProcCode, Values_ProcCode);
            xmlData += ConnectData.xmlTag(Keys_BenefitTotalBlocks, Values_BenefitTotalBlocks);
            xmlData += ConnectData.xmlTag(Keys_BenefitUsedBlocks, Values_BenefitUsedBlocks);
            xmlData += ConnectData.xmlTag(Keys_STAN, Values_STAN);
            xmlData += ConnectData.xmlTag(Keys_LocalTransDate, Values_LocalTransDate);
            xmlData += ConnectData.xmlTag(Keys_MobileId, Values_MobileId);
            xmlData += ConnectData.xmlTag(Keys_StoreId, Values_StoreId);
            xmlData += ConnectData.xmlTag(Keys_SourceFrom, Values_SourceFrom);
            xmlData += ConnectData.xmlTag(Keys_CouponListFilter, Values_CouponListFilter);
            // The range block is sent only when both counts are non-empty, so callers can pass ""
            // to leave it out. A null count throws here and ends up in the -2 branch below.
            if(!totalCount.equals("") && !receivedCount.equals("")){
                // The T5596 tag wraps the two child tags, T559601 holding the total count and
                // T559603 holding the received count.
                xmlData += ConnectData.xmlTag(Keys_CouponStartRange, ConnectData.xmlTag(Keys_T559601, Values_T559601) + ConnectData.xmlTag(Keys_T559603, Values_T559603));
            }

            String requestData = "<Trans>" + xmlData + "</Trans>";

            // The whole encoded Trans string is the only payload. It is URL-encoded after encoding
            // so that it sits as plain text inside receiveData, and the reply is URL-decoded to
            // mirror this.
            String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://posgateway.example/\">" +
                    "<receiveData>" + URLEncoder.encode(TripleDESUtils.encode(requestData), "utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            // Only the exact envelope prefix and suffix are removed, matched character for
            // character. A reply with different attribute order or whitespace keeps its envelope
            // text, so the decoding steps below fail and one of the catch branches reports the
            // error.
            String result = HttpConnectUtils.HttpConnectAddSoap(soap)
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>"
                            , "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>"
                            , "");

            String urlResult = URLDecoder.decode(result, "utf-8");

            // The decoding order must mirror the request: URL-decode first, then
            // TripleDESUtils.decode.
            String desResult = TripleDESUtils.decode(urlResult);

            XMLParser parser = new XMLParser();
            // If parsing yields null, the call on it throws a NullPointerException, which is
            // reported with code -2.
            NodeList nlTransXMLs = parser.getDomElement(desResult).getElementsByTagName("TransXML");

            String apiResponseCode = "";

            ArrayList<MoreCouponItem> list = new ArrayList<MoreCouponItem>();
            // Each TransXML element is checked in turn. A failed element broadcasts and the loop
            // moves on, so one reply can produce several failure broadcasts before a later element
            // succeeds.
            for (int i = 0; i < nlTransXMLs.getLength(); i++) {
                Element e = (Element) nlTransXMLs.item(i);

                apiResponseCode = parser.getValue(e, "T3900");

                // The first successful response carries the coupon list and paging counts
                if (apiResponseCode != null && apiResponseCode.equals("00")) {
                    // Each T5549 entry is one coupon. Passing j to getChildValue ties each field
                    // lookup to the j-th entry inside this TransXML element.
                    NodeList nlT5549s = e.getElementsByTagName("T5549");
                    if (nlT5549s.getLength() > 0) {
                        for (int j = 0; j < nlT5549s.getLength(); j++) {
                            MoreCouponItem item = new MoreCouponItem();

                            String T554901 = parser.getChildValue(e, "T554901", j);//合作廠商ID
                            String T554902 = parser.getChildValue(e, "T554902", j);//禮券ID
                            String T554903 = parser.getChildValue(e, "T554903", j);//禮券型態
                            String T554904 = parser.getChildValue(e, "T554904", j);//禮券編號
                            String T554905 = parser.getChildValue(e, "T554905", j);//商品名稱
                            String T554906 = parser.getChildValue(e, "T554906", j);//抵用金額
                            String T554907 = parser.getChildValue(e, "T554907", j);//抵用率
                            String T554908 = parser.getChildValue(e, "T554908", j);//數量
                            String T554909 = parser.getChildValue(e, "T554909", j);//序號
                            String T554910 = parser.getChildValue(e, "T554910", j);//載具編號
                            String T554911 = parser.getChildValue(e, "T554911", j);//行動信箱
                            String T554912 = parser.getChildValue(e, "T554912", j);//兌換日期時間
                            String T554913 = parser.getChildValue(e, "T554913", j);//序號效期
                            String T554914 = parser.getChildValue(e, "T554914", j);//禮券狀態

                            String T554915 = parser.getChildValue(e, "T554915", j);//贈出會員帳號
                            String T554916 = parser.getChildValue(e, "T554916", j);//贈出會員手機號碼
                            String T554917 = parser.getChildValue(e, "T554917", j);//贈出會員Email
                            String T554918 = parser.getChildValue(e, "T554918", j);//贈出會員暱稱

                            String T554922 = parser.getChildValue(e, "T554922", j);//交易管道

                            String T554930 = parser.getChildValue(e, "T554930", j);//訊息類型
                            String T554931 = parser.getChildValue(e, "T554931", j);//序號啟用狀態
                            String T554936 = parser.getChildValue(e, "T554936", j);//傳送禮券最後時間
                            String T554937 = parser.getChildValue(e, "T554937", j);//接受禮券最後時間

                            item.setT554901(T554901);
                            item.setT554902(T554902);
                            item.setT554903(T554903);
                            item.setT554904(T554904);
                            item.setT554905(T554905);
                            item.setT554906(T554906);
                            item.setT554907(T554907);
                            item.setT554908(T554908);
                            item.setT554909(T554909);
                            item.setT554910(T554910);
                            item.setT554911(T554911);
                            item.setT554912(T554912);
                            item.setT554913(T554913);
                            item.setT554914(T554914);
                            item.setT554915(T554915);
                            item.setT554916(T554916);
                            item.setT554917(T554917);
                            item.setT554918(T554918);
                            item.setT554922(T554922);
                            item.setT554930(T554930);
                            item.setT554931(T554931);
                            item.setT554936(T554936);
                            item.setT554937(T554937);

                            // Items are added in the order of the T5549 entries in the reply.
                            list.add(item);
                        }
                    }

                    // If several T5596 blocks are present, each pass overwrites CountItem, so the
                    // values from the last block are the ones kept.
                    NodeList nlT5596s = e.getElementsByTagName("T5596");
                    if(nlT5596s.getLength() > 0){
                        for (int j = 0; j < nlT5596s.getLength(); j++) {
                            String T559601 = parser.getChildValue(e, "T559601", j);//總筆數
                            String T559602 = parser.getChildValue(e, "T559602", j);
                            String T559603 = parser.getChildValue(e, "T559603", j);
                            String T559604 = parser.getChildValue(e, "T559604", j);//單次傳輸筆數

                            // Counts default to 0 when the field is not numeric. For example, a
                            // T559602 of "" leaves putSent_count at 0, while "12" sets it to 12.
                            int putTotal_count = 0;
                            int putSent_count = 0;
                            int putReceived_count = 0;
                            int putRecord_count = 0;

                            if(StringCheck.checkIsNumber(T559601)) {
                                putTotal_count = Integer.valueOf(T559601);
                            }

                            if(StringCheck.checkIsNumber(T559602)) {
                                putSent_count = Integer.valueOf(T559602);
                            }

                            if(StringCheck.checkIsNumber(T559603)) {
                                putReceived_count = Integer.valueOf(T559603);
                            }

                            if(StringCheck.checkIsNumber(T559604)) {
                                putRecord_count = Integer.valueOf(T559604);
                            }

                            // These are static setters, so the values outlive this task and are
                            // what later requests read back to fill the range block.
                            CountItem.setTotal_count(putTotal_count);
                            CountItem.setSent_count(putSent_count);
                            CountItem.setReceived_count(putReceived_count);
                            CountItem.setRecord_count(putRecord_count);
                        }
                    }

                    // Returns on the first success and ignores any later TransXML elements. The
                    // list is empty when the success carries no T5549 entries.
                    return list;
                }

                String apiResponseErrorMsg = parser.getValue(e, "T3920");

                if(apiResponseErrorMsg != null && !apiResponseErrorMsg.equals("")){
                    errorMsg = apiResponseErrorMsg;
                }

                // A missing or empty code is reported as "96", so the broadcast always carries a
                // code.
                if(apiResponseCode == null || apiResponseCode.equals("")) {
                    apiResponseCode = "96";
                }

                // Success has already returned above, so at this point the code is never "00" and
                // the broadcast is always sent.
                if(!apiResponseCode.equals("00")){
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseCode",apiResponseCode);
                    intent.putExtra("ApiResponseErrorMsg",errorMsg);
                    // Without a context the method returns null at once, skipping both the
                    // broadcast and any remaining TransXML elements.
                    if (context == null) return null;
                    context.sendBroadcast(intent);
                }
            }

            // Reached when there are no TransXML elements or when none of them reported "00".
            return null;
        }catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-10");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return null;
            context.sendBroadcast(intent);
        }catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-11");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return null;
            context.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-4");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return null;
            context.sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-2");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return null;
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-1");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return null;
            context.sendBroadcast(intent);
        }

        // Reached only after one of the catch branches has run; the caller gets null in every
        // failure case.
        return null;
    }
}
