/*
 * Looks up a member by mobile phone number for an e-wallet transfer to a friend and returns the
 * matches as GiveToFriendItem objects. doInBackground hands the constructor values to
 * memberInquiryForGiveToFriendConnect. That method builds a tagged XML request carrying the stored
 * GCM registration id, Triple-DES encodes and URL-encodes it into a SOAP envelope, posts it, and
 * reverses those steps on the reply before parsing TransXML. A success code yields one item per
 * T0299 entry, and any other code or any exception is broadcast as API_RESPONSE_CODE_FAILED.
 * Callers tell the outcomes apart by the return value: a list, which may be empty, or null.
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
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.GiveToFriendItem;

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
 * for ウォレット轉贈好友
 */
public class EWalletMemberInquiryForTransferAsync extends AsyncTask<String, Void, ArrayList<GiveToFriendItem>> {

    public Context mContext;
    public String phoneNumber;

    /**
     * Starts empty and is replaced only by a non-empty T3920 value taken from a failing TransXML
     * element.
     */
    public String errorMsg = "";
    /**
     * Holds the code of the last TransXML element read; "N4" is stored as "00" and an empty code
     * as "96".
     */
    public String responseCode;


    public EWalletMemberInquiryForTransferAsync(Context context, String phoneNumber) {
        this.mContext = context;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public ArrayList<GiveToFriendItem> doInBackground(String... params) {
        // The varargs params are ignored; the phone number and context come from the constructor.
        return memberInquiryForGiveToFriendConnect(mContext, phoneNumber);
    }

    private ArrayList<GiveToFriendItem> memberInquiryForGiveToFriendConnect(Context context, String phoneNumber) {
        String finalResult;
        // Created before the request so that the failure path with a non-null context can return
        // it empty rather than returning null.
        ArrayList<GiveToFriendItem> results = new ArrayList<>();
        try {
            // The GCM registration id is read from shared preferences and sent in tag 0279
            // alongside the phone number being searched.
            String gcmId = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            /*** Http SOAP Body Content ***/
            String msgstr = ConnectData.xmlTag("0100", "0300") +                                   //交易類別
                    ConnectData.xmlTag("0203", phoneNumber) +                                       //行動電話
                    ConnectData.xmlTag("0279", gcmId) +                                             //GCM
                    ConnectData.xmlTag("0300", "250115") +                                          //交易代號
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +                //交易時間
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +                //交易日期
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +                      //終端機代號
                    ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)) +          //商家代號
                    ConnectData.xmlTag("5509", "A");                                                //來源

            // The request is Triple-DES encoded and then URL-encoded so it fits as text inside
            // receiveData; the reply below is URL-decoded and then decrypted, the reverse order.
            String strXml = "<Trans>" + msgstr + "</Trans>";
            String strDES = TripleDESUtils.encode(strXml);
            strDES = URLEncoder.encode(strDES, "utf-8");
            String str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                    "<receiveData>" + strDES + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            String responseData = HttpConnectUtils.HttpConnectAddSoap(str);    //Get response XML data
            String firstStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
                    "<ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>";
            String endStr = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
            // The envelope is stripped by exact string match, so any difference from these
            // literals leaves the markup in the text passed on to decoding and decryption.
            responseData = responseData.replace(firstStr, "");
            responseData = responseData.replace(endStr, "");

            String decryptStr = URLDecoder.decode(responseData, "utf-8");
            decryptStr = TripleDESUtils.decode(decryptStr);    //Decrypt response string

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(decryptStr); // getting DOM element
            NodeList nlTrans = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nlTrans.getLength(); i++) {
                Element e = (Element) nlTrans.item(i);
                // Each TransXML element overwrites responseCode, so after the loop it reflects the
                // last element unless an earlier one returned.
                responseCode = parser.getValue(e, "T3900");    // 直接由responseCode判斷成功或失敗

                // "N4" is rewritten to "00" so it takes the success branch and builds the item
                // list exactly as a "00" reply does.
                if (responseCode.equals("N4")) {
                    responseCode = "00";
                }

                if (responseCode != null && responseCode.equals("00")) {
                    // The item count is the number of T0299 nodes anywhere in the document, while
                    // the fields are read from element e by position dataCtr. For example, two
                    // T0299 entries give dataCtr 0 and 1, and so two items.
                    NodeList nlT0299 = doc.getElementsByTagName("T0299");
                    if (nlT0299.getLength() > 0) {
                        for (int dataCtr = 0; dataCtr < nlT0299.getLength(); dataCtr++) {

                            GiveToFriendItem item = new GiveToFriendItem();
                            item.setFriendMemberCardNbr(StringCheck.checkStringNotNull(parser.getChildValue(e, "T029901", dataCtr)));  //會員卡號
                            // Every item gets the searched phone number from the request, not a
                            // value from the reply.
                            item.setFriendPhoneNbr(phoneNumber);  //好友的手機號碼
                            item.setFriendName(StringCheck.checkStringNotNull(parser.getChildValue(e, "T029903", dataCtr)));    //好友姓名
                            item.setFriendGender(StringCheck.checkStringNotNull(parser.getChildValue(e, "T029907", dataCtr)));  //好友性別
                            results.add(item);
                        }
                    }
                    // Returns on the first successful element, and the list is empty when the
                    // reply has no T0299 node.
                    return results;
                }

                // A missing or empty code becomes "96" so the broadcast carries a non-empty code;
                // both branches copy T3920 into errorMsg only when it is non-empty.
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                    String result = parser.getValue(e, "T3920");
                    if (result != null && !result.equals("")) {
                        errorMsg = result;
                    }
                } else {
                    String result = parser.getValue(e, "T3920");
                    if (result != null && !result.equals("")) {
                        errorMsg = result;
                    }
                }
            }

            // Failure codes use the shared API_RESPONSE_CODE_FAILED action. A null context returns
            // null; otherwise execution falls through to return the results list.
            if (!responseCode.equals("00")) {
                Intent intentResult = new Intent();
                intentResult.setAction("API_RESPONSE_CODE_FAILED");
                intentResult.putExtra("ApiResponseCode", responseCode);
                intentResult.putExtra("ApiResponseErrorMsg", errorMsg);
                if (context == null) return null;
                context.sendBroadcast(intentResult);
            }

        } catch (ClientProtocolException e) {
            // Each catch broadcasts its own negative code with a message ending in that code, then
            // returns null whether or not a context exists; finalResult is used only for the
            // extra.
            e.printStackTrace();
            finalResult = "-10";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intentResult);
            return null;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException subclass, so it must stay above the
            // IOException catch to keep code -11.
            e.printStackTrace();
            finalResult = "-11";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intentResult);
            return null;
        } catch (IOException e) {
            // Reached only for IOExceptions other than ClientProtocolException and
            // SocketTimeoutException, which are caught first.
            e.printStackTrace();
            finalResult = "-4";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intentResult);
            return null;
        } catch (NullPointerException e) {
            // Placed before the general Exception catch so that null dereferences in the try block
            // report -2 rather than -1.
            e.printStackTrace();
            finalResult = "-2";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intentResult);
            return null;
        } catch (Exception e) {
            // Any remaining exception, such as a failure in decryption or parsing not covered
            // above, is reported as -1.
            e.printStackTrace();
            finalResult = "-1";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intentResult);
            return null;
        }
        // Reached only after a non-success code was broadcast with a non-null context, so the list
        // returned here is always empty.
        return results;
    }
}
