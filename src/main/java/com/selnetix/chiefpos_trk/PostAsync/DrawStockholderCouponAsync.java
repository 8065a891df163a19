/*
 * Sends one request that draws a stockholder coupon for the logged-in member and reports failures
 * by broadcast. doInBackground passes the constructor values to DrawStockholderCouponConnect. That
 * method reads the stored card number and password, builds a tagged XML transaction, encrypts and
 * URL-encodes it into a SOAP envelope, and posts it. It then strips, decodes, decrypts and parses
 * the reply, and the TransXML code decides the outcome: "00" is returned with no broadcast, and
 * any other server code is broadcast with its message. Each exception type maps to its own
 * negative code, broadcast under one shared action, and responseCode and errorMsg stay readable on
 * the instance afterwards.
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

public class DrawStockholderCouponAsync extends AsyncTask<String, Void, String> {

    /**
     * Assigned only inside the TransXML loop, so it holds the code of the last element read, or
     * "96" when that element had no code.
     */
    public String responseCode;
    public Context mContext;
    /**
     * Starts empty and is replaced only by a non-empty T3920 value, so an element without a
     * message keeps the message from an earlier element.
     */
    public String errorMsg = "";
    public String name;
    public String idNbr;
    public String couponType;

    public DrawStockholderCouponAsync(Context context, String name, String idNbr, String couponType) {
        this.mContext = context;
        this.name = name;
        this.idNbr = idNbr;
        this.couponType = couponType;
    }

    @Override
    public String doInBackground(String... params) {
        // The varargs params are ignored; every input comes from the fields set in the
        // constructor.
        return DrawStockholderCouponConnect(mContext, name, idNbr, couponType);
    }

    private String DrawStockholderCouponConnect(Context context, String name, String idNbr, String couponType) {
        String finalResult;

        try {
            // The card number and password come from shared preferences rather than from the
            // caller, so only the name, ID number and coupon type vary per task.
            String password = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
            String cardNbr = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);

            // Date and time are read into locals once, so tags 1300 and 1200 are taken from these
            // two calls rather than being recomputed while the body is built.
            String transDate = ConnectData.getCurrentDateString();
            String transTime = ConnectData.getCurrentTimeString();

            /*** Http SOAP Body Content ***/
            String msgstr = ConnectData.xmlTag("0100", "0200") +                                          //交易類別
                    ConnectData.xmlTag("0200", cardNbr) +                                                   //卡號
                    ConnectData.xmlTag("0202", idNbr) +                                                     //身分證字號
                    ConnectData.xmlTag("0232", password) +                                                  //密碼
                    ConnectData.xmlTag("0233", name) +                                                      //姓名
                    ConnectData.xmlTag("0300", "801060") +                                                  //交易代號
                    ConnectData.xmlTag("1200", transTime) +                                                 //交易時間
                    ConnectData.xmlTag("1300", transDate) +                                                 //交易日期
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +                              //終端機代號
                    ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)) +                  //商家代號
                    ConnectData.xmlTag("5509", "A") +                                                       //來源
                    ConnectData.xmlTag("5598", couponType);

            // The tag string is wrapped in a Trans root, Triple-DES encoded, then URL-encoded so
            // the result can sit as plain text inside receiveData; the reply is unwrapped in the
            // reverse order below.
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
            String firstStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>";
            String endStr = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
            // The reply envelope is removed by exact string match, so if the server's prefix or
            // suffix differs in any character, that markup is left in place and goes on to URL
            // decoding and decryption unchanged.
            responseData = responseData.replace(firstStr, "");
            responseData = responseData.replace(endStr, "");

            // URL-decode first and then decrypt, the inverse of the URL-encode after Triple-DES
            // encode used on the request.
            String decryptStr = URLDecoder.decode(responseData, "utf-8");
            decryptStr = TripleDESUtils.decode(decryptStr);    //Decrypt response string

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(decryptStr); // getting DOM element
            NodeList nlTrans = doc.getElementsByTagName("TransXML");


            // Each TransXML element is checked in turn. The first one whose code is "00" ends the
            // method at once; otherwise each later element overwrites responseCode, so the
            // broadcast reports the last element's code.
            for (int i = 0; i < nlTrans.getLength(); i++) {
                Element e = (Element) nlTrans.item(i);
                responseCode = parser.getValue(e, "T3900");    // 直接由responseCode判斷成功或失敗
                if (responseCode != null && responseCode.equals("00")) {
                    return responseCode;
                }

                // A missing or empty T3900 is recorded as "96" so the broadcast carries a
                // non-empty code; both branches take T3920 as the message only when it is
                // non-empty.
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

            // Non-"00" codes use a coupon-specific action, unlike the catch blocks, which share
            // API_RESPONSE_CODE_FAILED. With a null context nothing is broadcast and null is
            // returned instead of the code.
            if (!responseCode.equals("00")) {
                Intent intentResult = new Intent();
                intentResult.setAction("DRAW_STOCKHOLDER_COUPON_ERROR_CODE");
                intentResult.putExtra("ApiResponseCode", responseCode);
                intentResult.putExtra("ApiResponseErrorMsg", errorMsg);
                if (context == null) return null;
                context.sendBroadcast(intentResult);
            }
            finalResult = responseCode;

        } catch (ClientProtocolException e) {
            // Each catch sets a negative code and sends it with a message that ends in the same
            // code, under API_RESPONSE_CODE_FAILED. A null context skips the broadcast but the
            // code is still returned.
            e.printStackTrace();
            finalResult = "-10";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return finalResult;
            }
            context.sendBroadcast(intentResult);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException subclass, so it has to stay above the
            // IOException catch to keep its own code -11.
            e.printStackTrace();
            finalResult = "-11";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return finalResult;
            }
            context.sendBroadcast(intentResult);
        } catch (IOException e) {
            // Reached only for IOExceptions that are neither ClientProtocolException nor
            // SocketTimeoutException, because both subclasses are caught earlier.
            e.printStackTrace();
            finalResult = "-4";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return finalResult;
            }
            context.sendBroadcast(intentResult);
        } catch (NullPointerException e) {
            // Placed before the general Exception catch so that null dereferences anywhere in the
            // try block report -2 instead of -1.
            e.printStackTrace();
            finalResult = "-2";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return finalResult;
            }
            context.sendBroadcast(intentResult);
        } catch (Exception e) {
            // Any other exception, including failures during decryption or parsing that are not
            // covered above, ends up here as -1.
            e.printStackTrace();
            finalResult = "-1";
            Intent intentResult = new Intent();
            intentResult.putExtra("ApiResponseCode", finalResult);
            intentResult.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intentResult.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return finalResult;
            }
            context.sendBroadcast(intentResult);
        }
        // Holds the server code on the normal path or the negative code set by whichever catch
        // ran.
        return finalResult;
    }
}
