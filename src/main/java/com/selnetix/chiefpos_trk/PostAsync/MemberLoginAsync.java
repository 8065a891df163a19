/*
 * Logs a member in against a remote SOAP service on an AsyncTask worker thread and reports the
 * outcome through an in-app broadcast instead of a return value. The constructor stores the
 * credentials, and doInBackground hands them to memberLoginConnect. That method builds a tagged
 * XML request, encrypts and URL-encodes it, and posts it inside a SOAP envelope, then reverses
 * those steps on the reply. On a success code the parsed profile fills the public fields, is
 * persisted through SharePreferencesUtility and is partly published to static MemberInfoData and
 * LuckyGameItem state. Success, server error and exception paths all end by broadcasting an intent
 * carrying ApiResponseCode when a context is present.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;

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
 * The Void result means the caller learns the outcome only from the broadcast sent at the end of
 * memberLoginConnect, whose action is LOGIN_STATUS or API_RESPONSE_CODE_FAILED.
 */
public class MemberLoginAsync extends AsyncTask<String, Void, Void> {

    /**
     * These inputs are sent to the server unchanged, and loginID is also the value persisted as
     * the member ID number after a successful login.
     */
    public String loginID, loginPassword, phone;

    /**
     * These are filled from the reply only when the response code is "00" or "N3"; otherwise they
     * keep their initial values, which is null for most and "" for encryptedUserid.
     */
    public String username, gender, memberId, birthday, phoneNumber, encryptedUserid = "", address, email, zipcode, profileUrl, memberGrade, merchantID, cardNumber, subscription;
    /**
     * recommendPhone is overwritten from the reply. playPrefer is built by appending to its ""
     * start, and child slots that the reply does not fill are persisted as empty strings rather
     * than null.
     */
    public String recommendPhone = "";
    public String playPrefer = "";
    public String child_1 = "";
    public String child_2 = "";
    public String child_3 = "";
    public String sysNo;

    /**
     * responseCode holds the last T3900 value read, with "96" substituted inside the loop for a
     * null or empty one. responsePw is saved only when it is non-empty.
     */
    public String responseCode;
    public String responsePw;
    /**
     * This stays "" unless the reply carries a non-empty T3920, and it is forwarded as
     * ApiResponseErrorMsg only on a non-success result.
     */
    public String errorMsg = "";
    /**
     * Each task creates its own map. After a successful login it is handed by reference to
     * MemberInfoData.loginGetPresentMap, but only if it holds entries.
     */
    public HashMap<String, String> tag;
    public Context mContext;

    /**
     * Only stores the arguments and creates the map; no network work happens until execute runs
     * doInBackground. A null context suppresses the final broadcast through the checks before
     * sendBroadcast.
     */
    public MemberLoginAsync(Context context, String loginID, String loginPassword, String phone) {
        mContext = context;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.phone = phone;
        this.tag = new HashMap<>();
    }

    /**
     * Runs on the AsyncTask background thread. Arguments passed to execute are ignored because the
     * constructor fields carry the inputs, and null is returned because results travel through
     * fields, preferences and the broadcast.
     */
    @Override
    public Void doInBackground(String... params) {
        memberLoginConnect(mContext, loginID, loginPassword, phone);
        return null;
    }

    /**
     * Performs the whole exchange synchronously, and its parameters shadow the fields of the same
     * names. No checked or runtime exception escapes: each catch branch maps its exception type to
     * a negative code and broadcasts a failure.
     */
    private void memberLoginConnect(Context context, String loginID, String loginPassword, String phone) {
        String temp;
        try {
            // The stored push registration id is read first so it can travel in the same request
            // as the credentials.
            String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            // Each xmlTag call appends one tagged value, so the order of these calls is the order
            // of the elements inside the Trans root.
            String xmlStr = "";
            xmlStr += ConnectData.xmlTag("0100", "0300");
            xmlStr += ConnectData.xmlTag("0230", "I");
            xmlStr += ConnectData.xmlTag("0231", loginID); //會員ID
            xmlStr += ConnectData.xmlTag("0232", loginPassword); //會員登入密碼
            xmlStr += ConnectData.xmlTag("0243", phone); //推薦人手機號碼
            xmlStr += ConnectData.xmlTag("0279", gcmRegisterid); //GCM ID
            xmlStr += ConnectData.xmlTag("0300", "390001");
            xmlStr += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()); // 交易時間
            xmlStr += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()); // 交易日期
            xmlStr += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            xmlStr += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
            xmlStr += ConnectData.xmlTag("5509", "A");

            // The root element is added before encryption so the whole request, root included, is
            // encrypted as one string.
            xmlStr = "<Trans>" + xmlStr + "</Trans>";
            xmlStr = TripleDESUtils.encode(xmlStr);

            // URLEncoder escapes characters such as <, > and & in the encrypted text, so the
            // payload sits as plain text inside receiveData without breaking the envelope's XML.
            String postDataStr = "<receiveData>" + URLEncoder.encode(xmlStr, "utf-8") + "</receiveData>";
            // wrap the encrypted request in the SOAP envelope
            String soapStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payments.example/\">"
                    + postDataStr
                    + "</ChiefPosService></soap:Body></soap:Envelope>";

            // Blocks until the server replies. A timeout surfaces as SocketTimeoutException, and
            // other transport failures surface as the IOException family handled below.
            String response = HttpConnectUtils.HttpConnectAddSoap(soapStr);
            // The envelope is stripped by exact text match, so any change in the server's
            // declaration, attribute order or whitespace leaves the wrapper in the string passed
            // on to decoding.
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payments.example/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // The request steps are undone in reverse order, URL-decoding and then decrypting, to
            // give the plain XML that holds TransXML.
            response = URLDecoder.decode(response, "utf-8");
            response = TripleDESUtils.decode(response);

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response);

            // Each TransXML element overwrites responseCode, a non-empty errorMsg and the profile
            // fields, so with several elements the last one's values are the ones persisted.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                temp = parser.getValue(e, "T3920");
                // A null or empty T3920 leaves errorMsg at its previous value, which is "" by
                // default.
                if (temp != null && !temp.equals("")) {
                    errorMsg = temp;
                }

                // Any code except "00" or "N3" skips all profile parsing. A null or empty code
                // becomes "96" so the failure broadcast carries a non-empty code: "" becomes "96",
                // while "05" passes through unchanged.
                if (responseCode == null || (!responseCode.equals("00") && !responseCode.equals("N3"))) {
                    if (responseCode == null || responseCode.equals("")) {
                        responseCode = "96";
                    }
                } else {
                    username = parser.getValue(e, "T0233");
                    gender = parser.getValue(e, "T0234");
                    memberId = parser.getValue(e, "T0205");
                    birthday = parser.getValue(e, "T0204");
                    phoneNumber = parser.getValue(e, "T0203");
                    encryptedUserid = parser.getValue(e, "T0202");
                    address = parser.getValue(e, "T0239");
                    email = parser.getValue(e, "T0237");
                    zipcode = parser.getValue(e, "T0247");
                    profileUrl = parser.getValue(e, "T0242");
                    recommendPhone = parser.getValue(e, "T0243");
                    memberGrade = parser.getValue(e, "T0251");
                    subscription = parser.getValue(e, "T0259");
                    merchantID = parser.getValue(e, "T4200");

                    // A missing or empty count defaults to "0" so Integer.valueOf gets parsable
                    // text. A non-numeric value throws NumberFormatException, which reaches the
                    // generic catch and broadcasts "-1".
                    String temp1 = parser.getValue(e, "T0422"); //已玩次數
                    if (temp1 == null || temp1.equals("")) {
                        temp1 = "0";
                    }
                    LuckyGameItem.setDidPlayedCount(Integer.valueOf(temp1));

                    responsePw = parser.getValue(e, "T0232");
                    cardNumber = parser.getValue(e, "T0200");

                    // The flag gets the server's value, or "0" when it is absent, so every
                    // successful login resets it instead of keeping an earlier value.
                    String payPW = parser.getValue(e, "T02C6");
                    if (payPW != null && !payPW.equals("")) {
                        MemberInfoData.isMemberHasEWalletPayPassword = payPW;
                    } else {
                        MemberInfoData.isMemberHasEWalletPayPassword = "0";
                    }

                    // These counts come from the whole document, while the values read below come
                    // from the current element e by index.
                    NodeList getPlayPerfers = doc.getElementsByTagName("T0257");
                    NodeList getChilds = doc.getElementsByTagName("T0298");

                    NodeList getPopup = doc.getElementsByTagName("T5532");
                    NodeList getForyou = doc.getElementsByTagName("T5538");
                    NodeList getGrade = doc.getElementsByTagName("T5549");
                    NodeList getDiningCoupon = doc.getElementsByTagName("T5573");

                    // Each value is appended with a trailing comma, so two values A and B give
                    // "A,B,".
                    int len = getPlayPerfers.getLength();
                    if (len > 0) {
                        for (int m = 0; m < getPlayPerfers.getLength(); m++) {
                            String playPreferStuff = parser.getChildValue(e, "T0257", m);
                            playPrefer += playPreferStuff + ",";
                        }
                    }

                    // Only indexes 0 to 2 have a case in the switch below, so a fourth or later
                    // child is read but not stored. Each stored slot joins four values with
                    // commas.
                    if (getChilds.getLength() > 0) {
                        for (int m = 0; m < getChilds.getLength(); m++) {
                            String child_ID = parser.getChildValue(e, "T029801", m);
                            String child_Name = parser.getChildValue(e, "T029802", m);
                            String child_Sex = parser.getChildValue(e, "T029803", m);
                            String child_BD = parser.getChildValue(e, "T029806", m);

                            child_ID = StringCheck.checkStringNotNull(child_ID);
                            child_Name = StringCheck.checkStringNotNull(child_Name);
                            child_Sex = StringCheck.checkStringNotNull(child_Sex);
                            child_BD = StringCheck.checkStringNotNull(child_BD);

                            switch (m) {
                                case 0:
                                    child_1 = child_ID + "," + child_Name + "," + child_Sex + "," + child_BD;
                                    break;
                                case 1:
                                    child_2 = child_ID + "," + child_Name + "," + child_Sex + "," + child_BD;
                                    break;
                                case 2:
                                    child_3 = child_ID + "," + child_Name + "," + child_Sex + "," + child_BD;
                                    break;
                            }
                        }
                    }

                    // In this loop and the two after it, every iteration writes the same keys, so
                    // the map keeps the values from the last index. The "tag" key ends up holding
                    // the marker of the last of T5532, T5538 and T5549 that had entries.
                    if (getPopup.getLength() > 0) {
                        for (int h = 0; h < getPopup.getLength(); h++) {
                            String appAdID = parser.getChildValue(e, "T553206", h);
                            String appAdType = parser.getChildValue(e, "T553202", h);

                            appAdID = StringCheck.checkStringNotNull(appAdID);
                            appAdType = StringCheck.checkStringNotNull(appAdType);

                            tag.put("tag", "T5532");
                            tag.put("T553206", appAdID);
                            tag.put("T553202", appAdType);
                        }
                    }
                    if (getForyou.getLength() > 0) {
                        for (int k = 0; k < getForyou.getLength(); k++) {
                            String forYouAdTitle = parser.getChildValue(e, "T553805", k);
                            String forYouAdStoreNumber = parser.getChildValue(e, "T553809", k);
                            String forYouAdSuitablePerson = parser.getChildValue(e, "T553810", k);
                            String forYouAdDate = parser.getChildValue(e, "T553811", k);
                            String forYouAdSex = parser.getChildValue(e, "T553814", k);

                            forYouAdTitle = StringCheck.checkStringNotNull(forYouAdTitle);
                            forYouAdStoreNumber = StringCheck.checkStringNotNull(forYouAdStoreNumber);
                            forYouAdSuitablePerson = StringCheck.checkStringNotNull(forYouAdSuitablePerson);
                            forYouAdDate = StringCheck.checkStringNotNull(forYouAdDate);
                            forYouAdSex = StringCheck.checkStringNotNull(forYouAdSex);

                            tag.put("tag", "T5538");
                            tag.put("T553805", forYouAdTitle);
                            tag.put("T553809", forYouAdStoreNumber);
                            tag.put("T553810", forYouAdSuitablePerson);
                            tag.put("T553811", forYouAdDate);
                            tag.put("T553814", forYouAdSex);
                        }
                    }
                    if (getGrade.getLength() > 0) {
                        for (int k = 0; k < getGrade.getLength(); k++) {
                            String gradeAdTitle = parser.getChildValue(e, "T554913", k);

                            gradeAdTitle = StringCheck.checkStringNotNull(gradeAdTitle);

                            tag.put("tag", "T5549");
                            tag.put("T554913", gradeAdTitle);
                        }
                    }
                    if (getDiningCoupon.getLength() > 0) {
                        for (int m = 0; m < getDiningCoupon.getLength(); m++) {
                            String c1 = parser.getChildValue(e, "T557302", m);
                            String c2 = parser.getChildValue(e, "T557303", m);
                            String c3 = parser.getChildValue(e, "T557304", m);

                            c1 = StringCheck.checkStringNotNull(c1);
                            c2 = StringCheck.checkStringNotNull(c2);
                            c3 = StringCheck.checkStringNotNull(c3);

                            // The coupon block records its marker under its own "T5573" key rather
                            // than "tag", so it does not replace the marker left by the blocks
                            // above.
                            tag.put("T5573", "T5573");
                            tag.put("T557302", c1);
                            tag.put("T557303", c2);
                            tag.put("T557304", c3);
                        }
                    }

                    // loginGetPresent becomes false when no list produced entries. The map is
                    // assigned only when it is non-empty, so otherwise MemberInfoData keeps its
                    // previous map.
                    if (tag.size() > 0) {
                        MemberInfoData.loginGetPresent = true;
                        MemberInfoData.loginGetPresentMap = tag;
                    } else {
                        MemberInfoData.loginGetPresent = false;
                    }
                }
            }

            // Persistence happens only on a success code, so a failed login leaves every stored
            // profile value untouched.
            if (responseCode.equals("00") || responseCode.equals("N3")) {
                // The stored password is replaced only when the server returns one, so an empty
                // T0232 keeps the previously saved value.
                if ((responsePw != null) && (!responsePw.equals("")))
                    SharePreferencesUtility.setMemberLoginPw(context, SharedFunctions.mMemberLoginPw, responsePw);
                SharePreferencesUtility.setMemberIdNumber(context, SharedFunctions.mMemberIdNumber, loginID);
                SharePreferencesUtility.setMemberUsername(context, SharedFunctions.mMemberUsername, username);
                SharePreferencesUtility.setMemberGender(context, SharedFunctions.mMemberGender, gender);
                SharePreferencesUtility.setMemberBirthday(context, SharedFunctions.mMemberBirthday, birthday);
                SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber, phoneNumber);
                SharePreferencesUtility.setEncryptedUserid(context, SharedFunctions.mEncryptedUserid, encryptedUserid);
                SharePreferencesUtility.setMemberAddress(context, SharedFunctions.mMemberAddress, address);
                SharePreferencesUtility.setMemberEmail(context, SharedFunctions.mMemberEmail, email);
                SharePreferencesUtility.setMemberZipcode(context, SharedFunctions.mMemberZipcode, zipcode);

                // "N" and "Y" are translated to "9" and "1" before storing, and any other value,
                // such as "2", is stored unchanged.
                switch (subscription) {
                    case "N":
                        SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "9");
                        break;
                    case "Y":
                        SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "1");
                        break;
                    default:
                        SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, subscription);
                        break;
                }

                SharePreferencesUtility.setMemberId(context, SharedFunctions.mMemberId, memberId);
                SharePreferencesUtility.setProfileUrl(context, SharedFunctions.mProfileUrl, profileUrl);
                SharePreferencesUtility.setMemberGrade(context, SharedFunctions.mMemberGrade, memberGrade);
                SharePreferencesUtility.setMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone, recommendPhone);
                SharePreferencesUtility.setMemberCardNumber(context, SharedFunctions.mMemberCardNumber, cardNumber);
                // Marks the session as logged in and as not a FB login, after the profile fields
                // have been saved.
                SharePreferencesUtility.setLoginStatus(context, SharedFunctions.mLoginStatus, true);
                SharePreferencesUtility.setIsFBLogin(context, SharedFunctions.mIsFBLogin, false);
                SharePreferencesUtility.setPlayPrefer(context, SharedFunctions.mPlayPrefer, playPrefer);

                SharePreferencesUtility.setChild1(context, SharedFunctions.mChild1, child_1);
                SharePreferencesUtility.setChild2(context, SharedFunctions.mChild2, child_2);
                SharePreferencesUtility.setChild3(context, SharedFunctions.mChild3, child_3);

                // every merchant currently maps to index 0
                switch (merchantID) {
                    default:
                        SharePreferencesUtility.setMemberMerchantIDIndex(context, SharedFunctions.mMemberMerchantIDIndex, 0);
                        break;
                }
            }
            // ApiResponseCode is always attached, but the error message goes only with the failure
            // action.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", responseCode);
            if (responseCode.equals("00") || responseCode.equals("N3")) {
                intent.setAction("LOGIN_STATUS");
            } else {
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.setAction("API_RESPONSE_CODE_FAILED");
            }
            // Without a context there is nothing to broadcast through, so the result is dropped
            // silently.
            if (context == null)
                return;
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return;
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null)
                return;
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return;
        }
    }
}
