/*
 * Runs a member profile update, including gender, on a background thread and announces the result
 * through a broadcast intent. The constructor copies the profile values into fields, and
 * doInBackground hands them to modifyMemberInfoN3Connect. That method builds a flat Trans payload
 * of tagged fields, encodes it, and posts it inside a SOAP envelope. It then strips the response
 * envelope, decodes the body, and takes T3900 and T3920 from each TransXML element. onPostExecute
 * maps the stored code to a success or failure action, while exceptions are broadcast straight
 * from the background method with a negative code.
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
 * 更新會員資料(N3)
 */
public class ModifyMemberInfoN3Async extends AsyncTask<String, Void, Void> {
    /**
     * Needed both for the registration id and device lookups during the request and for the final
     * sendBroadcast. When it is null, no intent goes out on either path.
     */
    public Context mContext;
    /**
     * Stays null unless the decoded reply holds at least one TransXML element. Otherwise it takes
     * the T3900 value of the last such element.
     */
    public String responseCode;
    public String cardNumber = "", loginID = "", loginPassword = "", email = "", address = "", recommendPhone = "";
    public String subscription = "", zipCode = "", newPassword = "";
    public String birthday = "", name= "", gender = "";
    /**
     * Replaced only by a non-empty T3920 value, so an empty field in the reply keeps the earlier
     * text.
     */
    public String errorMsg = "";
    /**
     * Written in the catch blocks before doInBackground returns. It keeps onPostExecute from
     * sending a second intent once a failure has been broadcast.
     */
    private boolean failureSent = false;
    public ModifyMemberInfoN3Async(Context context, String cardNumber, String loginID, String loginPassword,
                                   String email, String address, String recommendPhone, String subscription, String zipCode,
                                   String newPassword, String birthday, String name, String gender) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.email = email;
        this.address = address;
        this.recommendPhone = recommendPhone;
        this.subscription = subscription;
        this.zipCode = zipCode;
        this.newPassword = newPassword;
        this.birthday = birthday;
        this.name = name;
        this.gender = gender;
    }

    @Override
    public Void doInBackground(String... params) {
        // params is unused; the request is built only from the constructor fields.
        modifyMemberInfoN3Connect(mContext, cardNumber, loginID, loginPassword,
                email, address, recommendPhone, subscription, zipCode,
                newPassword, birthday, name, gender);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Returns when a catch block already handled the run, so the receiver never sees both a
        // negative code and a 96.
        if (failureSent) return;
        // An absent or empty code becomes 96. For example, a reply whose XML has no TransXML
        // element is broadcast as a failure with code 96.
        if (responseCode == null || responseCode.equals("")) {
            responseCode = "96";
        }

        Intent resIntent = new Intent();
        resIntent.putExtra("ApiResponseCode", responseCode);
        // Success requires the exact string 00. Every other value, including 96, takes the failure
        // action and attaches errorMsg.
        if (responseCode.equals("00")) {
            resIntent.setAction("API_RESPONSE_CODE_SUCCESS");
        } else {
            resIntent.putExtra("ApiResponseErrorMsg", errorMsg);
            resIntent.setAction("API_RESPONSE_CODE_FAILED");
        }
        // Without a context the prepared intent is dropped and the caller is never told the
        // outcome.
        if (this.mContext == null) return;
        this.mContext.sendBroadcast(resIntent);
    }

    private void modifyMemberInfoN3Connect(Context context, String cardNumber, String loginID, String loginPassword,
                                         String email, String address, String recommendPhone, String subscription, String zipCode,
                                         String newPassword, String birthday, String name, String gender) {
        try{
            // 取得GCM ID
            String mGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            // TransReqData(請求資料)
            String strData = "";
            String Data0100 = ConnectData.xmlTag("0100", "0300");
            strData += Data0100;
            String Data0200 = ConnectData.xmlTag("0200", cardNumber);  // 登入卡號(卡片編號)
            strData += Data0200;
            String Data0204 = ConnectData.xmlTag("0204", birthday);  // 生日
            strData += Data0204;
            String Data0230 = ConnectData.xmlTag("0230", "M");  // 會員國別
            strData += Data0230;
            String Data0231 = ConnectData.xmlTag("0231", loginID);  // 登入帳號
            strData += Data0231;
            String Data0232 = ConnectData.xmlTag("0232", loginPassword);  // 現有密碼
            strData += Data0232;
            String Data0233 = ConnectData.xmlTag("0233", name);  // 會員姓名
            strData += Data0233;
            // Gender goes between the name and the e-mail tag; the payload order follows these
            // appends exactly.
            String Data0234 = ConnectData.xmlTag("0234", gender);  // 性別
            strData += Data0234;
            String Data0237 = ConnectData.xmlTag("0237", email);  // E-Mail
            strData += Data0237;
            String Data0239 = ConnectData.xmlTag("0239", address);  // 地址
            strData += Data0239;
            String Data0243 = ConnectData.xmlTag("0243", recommendPhone);  // 推薦人行動電話
            strData += Data0243;
            String Data0247 = ConnectData.xmlTag("0247", zipCode);  // 郵遞區號
            strData += Data0247;
            String Data0248 = ConnectData.xmlTag("0248", newPassword);  // 新密碼
            strData += Data0248;
            String Data0259 = ConnectData.xmlTag("0259", subscription);  // 訂閱電子報
            strData += Data0259;
            String Data0279 = ConnectData.xmlTag("0279", mGcmRegisterid);  // GCM推播註冊號
            strData += Data0279;
            String Data0300 = ConnectData.xmlTag("0300", "390001");  // 交易類別
            strData += Data0300;
            String Data1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());  // 交易時間
            strData += Data1200;
            String Data1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());  // 交易日期
            strData += Data1300;
            String Data4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(context));  // UDID
            strData += Data4100;
            String Data5509 = ConnectData.xmlTag("5509", "A");  // 操作端末機種
            strData += Data5509;
            // Each tag appears exactly once, ending with 5509, before the Trans wrapper is added
            // around the concatenated string.
            strData = "<Trans>" + strData + "</Trans>";

            // 加密
            strData = TripleDESUtils.encode(strData);
            // The encoded text is then URL encoded and placed as the content of receiveData. The
            // reply is later URL decoded and then passed to TripleDESUtils.decode, the reverse of
            // this order.
            strData = URLEncoder.encode(strData, "utf-8");

            //組合 Soap
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://member-service.example/\"><receiveData>"
                    + strData
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            //post
            String str = HttpConnectUtils.HttpConnectAddSoap(soapRequest);
            // Both replace calls need an exact textual match with the server's wrapper. If the
            // wrapper differs, the envelope text stays in the string, and the decoding that
            // follows works on it unchanged.
            str = str.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://member-service.example/\"><ChiefPosServiceResult>", "");
            str = str.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            //回傳XMLData
            str = URLDecoder.decode(str, "utf-8");
            str = TripleDESUtils.decode(str);

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(str);
            NodeList nodeListTrans = doc.getElementsByTagName("TransXML");
            // Each TransXML element overwrites responseCode, so only the last one counts when
            // there are several.
            for (int i = 0; i < nodeListTrans.getLength(); i++) {
                Element e = (Element) nodeListTrans.item(i);
                responseCode = parser.getValue(e, "T3900");
                String tmpErrorMsg = parser.getValue(e, "T3920");
                if (tmpErrorMsg != null && (!tmpErrorMsg.equals(""))) {
                    errorMsg = tmpErrorMsg;
                }
            }
        } catch (ClientProtocolException e) {
            // This clause and the SocketTimeoutException clause come before IOException because
            // both are subclasses of it. Placed after it, they could never be reached.
            e.printStackTrace();
            Intent resIntent = new Intent();
            resIntent.putExtra("ApiResponseCode", "-10");
            resIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            // Set ahead of the context check, so even an unsent failure suppresses the normal
            // result broadcast.
            failureSent = true;
            resIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(resIntent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent resIntent = new Intent();
            resIntent.putExtra("ApiResponseCode", "-11");
            resIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            failureSent = true;
            resIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(resIntent);
        } catch (NullPointerException e) {
            // Covers any null dereference, such as a null reply string reaching replace or a null
            // parsed document, with code -2.
            e.printStackTrace();
            Intent resIntent = new Intent();
            resIntent.putExtra("ApiResponseCode", "-2");
            resIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            failureSent = true;
            resIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(resIntent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent resIntent = new Intent();
            resIntent.putExtra("ApiResponseCode", "-4");
            resIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            failureSent = true;
            resIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(resIntent);
        } catch (Exception e) {
            // Catches whatever the earlier clauses do not, reporting it as -1 with the same
            // generic network error text.
            e.printStackTrace();
            Intent resIntent = new Intent();
            resIntent.putExtra("ApiResponseCode", "-1");
            resIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            failureSent = true;
            resIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return;
            context.sendBroadcast(resIntent);
        }
    }
}
