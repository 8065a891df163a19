/*
 * Logs a member in with an ID, password and phone number, then returns that member's card list and
 * caches their profile. doInBackground passes the constructor's values to memberLoginConnect. That
 * method builds a field-coded request, encrypts and URL-encodes it inside a SOAP envelope, and
 * reverses those steps on the reply before parsing it with XMLParser. Profile values land in this
 * task's public fields, then in SharePreferencesUtility, with present data and wallet flags going
 * to MemberInfoData and a play count going to LuckyGameItem. Any exception is turned into an
 * API_RESPONSE_CODE_FAILED broadcast and a null result.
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
import com.selnetix.chiefpos_trk.InfoItem.CardItem;
import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the login off the main thread as an AsyncTask, so each instance executes once. After it
 * finishes, its public fields still hold the parsed profile, result code and error message for the
 * caller to read.
 */
public class MemberLoginForCardListAsync extends AsyncTask<String, Void, ArrayList<CardItem>> {

    public Context mContext;

    public String loginID;
    public String loginPassword;
    public String phone;

    public String memberId;
    public String username;
    public String gender;
    public String birthday;
    public String phoneNumber;
    /**
     * Fields given an initial "" keep that value when the reply is not a success. The others stay
     * null until a successful TransXML element fills them.
     */
    public String encryptedUserid = "";
    public String address;
    public String email;
    public String zipcode;
    public String profileUrl;
    public String recommendPhone = "";
    public String memberGrade;
    public String subscription;
    public String sysNo;
    public String merchantID;
    public String cardNumber;
    public String responsePw;

    /**
     * Built up by appending during parsing, so it must start empty. The child strings stay "" when
     * fewer than three children come back.
     */
    public String playPrefer = "";
    public String child_1 = "";
    public String child_2 = "";
    public String child_3 = "";

    /**
     * Collects present data from the reply. It is handed to MemberInfoData by reference, not
     * copied, so later changes to this map are seen there.
     */
    public HashMap<String, String> tag;

    /**
     * Overwritten by each TransXML element, so the last element's code decides the outcome. It is
     * set to "96" when that code is null or empty.
     */
    public String responseCode;
    /**
     * Changed only by a non-empty message, so an empty message in a later element never erases an
     * earlier one.
     */
    public String errorMsg = "";

    public MemberLoginForCardListAsync(
            Context context,
            String loginID,
            String loginPassword,
            String phone) {

        this.mContext = context;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
        this.phone = phone;

        // Created here and not at parse time, so the size check after the present loops always has
        // a map to test.
        this.tag = new HashMap<>();
    }

    @Override
    public ArrayList<CardItem> doInBackground(String... params) {
        // The varargs are ignored; all inputs come from the constructor.
        return memberLoginConnect(mContext, loginID, loginPassword, phone);
    }

    /**
     * Returns the parsed card list on a normal run, and null when any exception is caught. In that
     * case a failure broadcast is sent instead, so callers can tell a failed call (null) from a
     * login with no cards (empty list).
     */
    private ArrayList<CardItem> memberLoginConnect(Context context, String loginID, String loginPassword, String phone) {

        try {

            Document doc;
            XMLParser xmlParser;
            NodeList nlTransXML;

            // Sends the stored GCM registration id with the request so the server receives this
            // device's push id at login.
            String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(context,
                    SharedFunctions.mGcmRegisterid);

            String sendTransXml;
            // Each xmlTag call appends one coded field, and the fixed codes sit next to the
            // caller's ID, password and phone. Time, date, device id and the stored merchant id
            // are read at send time.
            sendTransXml = ConnectData.xmlTag("0100", "0300");
            sendTransXml += ConnectData.xmlTag("0230", "I");
            sendTransXml += ConnectData.xmlTag("0231", loginID);
            sendTransXml += ConnectData.xmlTag("0232", loginPassword);
            sendTransXml += ConnectData.xmlTag("0243", phone);
            sendTransXml += ConnectData.xmlTag("0279", gcmRegisterId);
            sendTransXml += ConnectData.xmlTag("0300", "390001");
            sendTransXml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            sendTransXml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            sendTransXml += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            sendTransXml += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
            sendTransXml += ConnectData.xmlTag("5509", "A");

            // The fields must be wrapped in a single Trans root before encryption, because the
            // whole string is encrypted as one value.
            sendTransXml = "<Trans>" + sendTransXml + "</Trans>";


            // The request is encrypted first and then URL-encoded so the encrypted text can sit as
            // element text inside receiveData. The reply below is handled in the opposite order:
            // strip the envelope, URL-decode, then decrypt.
            String encryptedSendTransXml = TripleDESUtils.encode(sendTransXml);
            String soapXml = HttpConnectUtils.HttpConnectAddSoap(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                            "<soap:Body>" +
                            "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                            "<receiveData>" + URLEncoder.encode(encryptedSendTransXml, "utf-8") + "</receiveData>" +
                            "</ChiefPosService>" +
                            "</soap:Body>" +
                            "</soap:Envelope>");


            // The envelope is removed by exact text match, so the reply must match byte for byte,
            // including its attribute order, which differs from the request envelope. A reply that
            // differs is left unchanged and passed on as is.
            String response = soapXml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<soap:Body>" +
                    "<ChiefPosServiceResponse xmlns=\"http://selnetix.com/\">" +
                    "<ChiefPosServiceResult>", "");

            response = response.replace("</ChiefPosServiceResult>" +
                    "</ChiefPosServiceResponse>" +
                    "</soap:Body>" +
                    "</soap:Envelope>", "");

            // URL-decoding must happen before decryption, mirroring the encode-then-escape order
            // used when sending.
            String decodedResponse = URLDecoder.decode(response, "utf-8");

            String decryptedResponse = TripleDESUtils.decode(decodedResponse);


            xmlParser = new XMLParser();


            doc = xmlParser.getDomElement(decryptedResponse);
            // Every TransXML element in the reply is handled in turn, and the shared fields keep
            // whatever the last element wrote.
            nlTransXML = doc.getElementsByTagName("TransXML");

            ArrayList<CardItem> cardItems = new ArrayList<>();

            for (int i = 0; i < nlTransXML.getLength(); i++) {
                Element e = (Element) nlTransXML.item(i);

                // Get result
                responseCode = xmlParser.getValue(e, "T3900");
                // The error text is kept separately from the code, so a message can be recorded
                // even when the login succeeds.
                String errMsg = xmlParser.getValue(e, "T3920");

                if (errMsg != null) {
                    if (!errMsg.equals("")) {
                        errorMsg = errMsg;
                    }
                }

                // Both "00" and "N3" count as a successful login. Only these codes fill the
                // profile fields and the card list.
                if (responseCode != null && (responseCode.equals("00") || responseCode.equals("N3"))) { // login ok


                    username = xmlParser.getValue(e, "T0233");
                    gender = xmlParser.getValue(e, "T0234");
                    memberId = xmlParser.getValue(e, "T0205");
                    birthday = xmlParser.getValue(e, "T0204");
                    phoneNumber = xmlParser.getValue(e, "T0203");
                    encryptedUserid = xmlParser.getValue(e, "T0202");
                    address = xmlParser.getValue(e, "T0239");
                    email = xmlParser.getValue(e, "T0237");
                    zipcode = xmlParser.getValue(e, "T0247");
                    profileUrl = xmlParser.getValue(e, "T0242");
                    recommendPhone = xmlParser.getValue(e, "T0243");
                    memberGrade = xmlParser.getValue(e, "T0251");
                    subscription = xmlParser.getValue(e, "T0259");
                    merchantID = xmlParser.getValue(e, "T4200");


                    // An absent or empty play count defaults to "0" so Integer.valueOf gets a
                    // number. A non-numeric value still throws and ends up in the generic catch,
                    // which reports "-1".
                    String didPlayedCount = xmlParser.getValue(e, "T0422");

                    if (didPlayedCount == null || didPlayedCount.equals("")) {
                        didPlayedCount = "0";
                    }


                    LuckyGameItem.setDidPlayedCount(Integer.valueOf(didPlayedCount));

                    // Kept separately so the password is written to preferences only when the
                    // reply returns a non-empty one.
                    responsePw = xmlParser.getValue(e, "T0232");
                    cardNumber = xmlParser.getValue(e, "T0200");

                    // MemberInfoData.isMemberHasEWalletPayPassword receives the raw value when it
                    // is non-empty. Both a null and an empty value give "0", so readers never see
                    // null or "" from this path.
                    String curToken = xmlParser.getValue(e, "T02C6");

                    if (curToken != null) {
                        if (!curToken.equals("")) {
                            MemberInfoData.isMemberHasEWalletPayPassword = curToken;
                        } else {
                            MemberInfoData.isMemberHasEWalletPayPassword = "0";
                        }
                    } else {
                        MemberInfoData.isMemberHasEWalletPayPassword = "0";
                    }

                    // For member play prefer
                    NodeList nl = doc.getElementsByTagName("T0257");

                    NodeList children_T0298 = doc.getElementsByTagName("T0298");            // get children
                    NodeList children_T0299 = doc.getElementsByTagName("T0299");

                    // For member get present
                    NodeList tag5532 = doc.getElementsByTagName("T5532");
                    NodeList tag5538 = doc.getElementsByTagName("T5538");
                    NodeList tag5549 = doc.getElementsByTagName("T5549");
                    NodeList tag5573 = doc.getElementsByTagName("T5573");

                    // Play prefer
                    if (nl.getLength() > 0) {
                        for (int j = 0; j < nl.getLength(); j++) {
                            // Each value is followed by a comma. For example, two T0257 values "A"
                            // and "B" give "A,B," with a trailing comma.
                            playPrefer += xmlParser.getChildValue(e, "T0257", j) + ",";
                        }
                    }

                    // Children (at most three are kept)
                    if (children_T0298.getLength() > 0) {
                        for (int k = 0; k < children_T0298.getLength(); k++) {

                            String child_T029801 = xmlParser.getChildValue(e, "T029801", k);
                            String child_T029802 = xmlParser.getChildValue(e, "T029802", k);
                            String child_T029803 = xmlParser.getChildValue(e, "T029803", k);
                            String child_T029806 = xmlParser.getChildValue(e, "T029806", k);

                            child_T029801 = StringCheck.checkStringNotNull(child_T029801);
                            child_T029802 = StringCheck.checkStringNotNull(child_T029802);
                            child_T029803 = StringCheck.checkStringNotNull(child_T029803);
                            child_T029806 = StringCheck.checkStringNotNull(child_T029806);

                            // Only indexes 0, 1 and 2 are stored, so a fourth child or later is
                            // dropped. Each child becomes four comma-joined parts, and each part
                            // first passes through StringCheck.checkStringNotNull.
                            switch (k) {
                                case 0:
                                    child_1 = (child_T029801 + "," + child_T029802 + "," + child_T029803 + "," + child_T029806);
                                    break;
                                case 1:
                                    child_2 = (child_T029801 + "," + child_T029802 + "," + child_T029803 + "," + child_T029806);
                                    break;
                                case 2:
                                    child_3 = (child_T029801 + "," + child_T029802 + "," + child_T029803 + "," + child_T029806);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (tag5532.getLength() > 0) {
                        for (int k = 0; k < tag5532.getLength(); k++) {

                            String child_T553206 = xmlParser.getChildValue(e, "T553206", k);
                            String child_T553202 = xmlParser.getChildValue(e, "T553202", k);

                            child_T553206 = StringCheck.checkStringNotNull(child_T553206);
                            child_T553202 = StringCheck.checkStringNotNull(child_T553202);

                            // The same keys are written on every pass, so with several T5532
                            // entries the map keeps only the last one's values.
                            tag.put("tag", "T5532");
                            tag.put("T553206", child_T553206);
                            tag.put("T553202", child_T553202);
                        }
                    }

                    if (tag5538.getLength() > 0) {
                        for (int k = 0; k < tag5538.getLength(); k++) {

                            String child_T553805 = xmlParser.getChildValue(e, "T553805", k);
                            String child_T553809 = xmlParser.getChildValue(e, "T553809", k);
                            String child_T553810 = xmlParser.getChildValue(e, "T553810", k);
                            String child_T553811 = xmlParser.getChildValue(e, "T553811", k);
                            String child_T553814 = xmlParser.getChildValue(e, "T553814", k);

                            child_T553805 = StringCheck.checkStringNotNull(child_T553805);
                            child_T553809 = StringCheck.checkStringNotNull(child_T553809);
                            child_T553810 = StringCheck.checkStringNotNull(child_T553810);
                            child_T553811 = StringCheck.checkStringNotNull(child_T553811);
                            child_T553814 = StringCheck.checkStringNotNull(child_T553814);

                            // The shared "tag" key is overwritten by each group in turn, so it
                            // ends up naming the last of T5532, T5538 and T5549 that is present.
                            // T5573 is marked under its own "T5573" key instead.
                            tag.put("tag", "T5538");
                            tag.put("T553805", child_T553805);
                            tag.put("T553809", child_T553809);
                            tag.put("T553810", child_T553810);
                            tag.put("T553811", child_T553811);
                            tag.put("T553814", child_T553814);
                        }
                    }

                    if (tag5549.getLength() > 0) {
                        for (int k = 0; k < tag5549.getLength(); k++) {

                            String child_T554913 = xmlParser.getChildValue(e, "T554913", k);

                            child_T554913 = StringCheck.checkStringNotNull(child_T554913);

                            tag.put("tag", "T5549");
                            tag.put("T554913", child_T554913);
                        }
                    }

                    if (tag5573.getLength() > 0) {
                        for (int k = 0; k < tag5573.getLength(); k++) {

                            String child_T557302 = xmlParser.getChildValue(e, "T557302", k);
                            String child_T557303 = xmlParser.getChildValue(e, "T557303", k);
                            String child_T557304 = xmlParser.getChildValue(e, "T557304", k);

                            child_T557302 = StringCheck.checkStringNotNull(child_T557302);
                            child_T557303 = StringCheck.checkStringNotNull(child_T557303);
                            child_T557304 = StringCheck.checkStringNotNull(child_T557304);

                            tag.put("T5573", "T5573");
                            tag.put("T557302", child_T557302);
                            tag.put("T557303", child_T557303);
                            tag.put("T557304", child_T557304);
                        }
                    }

                    // Add parameter to MemberInfoData
                    if (tag.size() > 0) {
                        MemberInfoData.loginGetPresent = true;
                        MemberInfoData.loginGetPresentMap = tag;
                    } else {
                        MemberInfoData.loginGetPresent = false;
                    }

                    // Card list
                    if (children_T0299.getLength() > 0) {

                        // Builds one CardItem for each T0299 entry, reading the five sub-values by
                        // the same index.
                        for (int l = 0; l < children_T0299.getLength(); l++) {

                            CardItem cardItem = new CardItem();  // 卡片資訊

                            // This local shadows the cardNumber field. The field keeps the T0200
                            // value that is saved to preferences below, while this value goes only
                            // to the CardItem.
                            String cardNumber = xmlParser.getChildValue(e, "T029901", l);
                            String isDefault = xmlParser.getChildValue(e, "T029902", l);
                            String validDate = xmlParser.getChildValue(e, "T029903", l);
                            String cardStatus = xmlParser.getChildValue(e, "T029904", l);
                            String selnetixGrade = xmlParser.getChildValue(e, "T029905", l);

                            cardNumber = StringCheck.checkStringNotNull(cardNumber);
                            isDefault = StringCheck.checkStringNotNull(isDefault);
                            validDate = StringCheck.checkStringNotNull(validDate);
                            cardStatus = StringCheck.checkStringNotNull(cardStatus);
                            selnetixGrade = StringCheck.checkStringNotNull(selnetixGrade);

                            cardItem.setT029901(cardNumber);
                            cardItem.setT029902(isDefault);
                            cardItem.setT029903(validDate);
                            cardItem.setT029904(cardStatus);
                            cardItem.setT029905(selnetixGrade);

                            cardItems.add(cardItem);
                        }
                    }
                } else if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
            }
            // Checks the code left by the last TransXML element. If the reply had no such element,
            // responseCode is still null, the call throws, and the NullPointerException handler
            // reports "-2".
            if (responseCode.equals("00") || responseCode.equals("N3")) { // login ok

                // Set SharePreferences 存Password
                if (responsePw != null) {
                    if (!responsePw.equals("")) {
                        SharePreferencesUtility.setMemberLoginPw(context, SharedFunctions.mMemberLoginPw, responsePw);
                    }
                }

                // The ID number saved is the loginID the caller typed, not a value from the reply.
                SharePreferencesUtility.setMemberIdNumber(context, SharedFunctions.mMemberIdNumber, loginID);
                SharePreferencesUtility.setMemberUsername(context, SharedFunctions.mMemberUsername, username); // userName
                SharePreferencesUtility.setMemberGender(context, SharedFunctions.mMemberGender, gender);     // 性別
                SharePreferencesUtility.setMemberBirthday(context, SharedFunctions.mMemberBirthday, birthday); // 生日
                SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber, phoneNumber); // 手機號碼
                SharePreferencesUtility.setEncryptedUserid(context, SharedFunctions.mEncryptedUserid, encryptedUserid);
                SharePreferencesUtility.setMemberAddress(context, SharedFunctions.mMemberAddress, address); // 會員地址
                SharePreferencesUtility.setMemberEmail(context, SharedFunctions.mMemberEmail, email); // 會員信箱
                SharePreferencesUtility.setMemberZipcode(context, SharedFunctions.mMemberZipcode, zipcode); // 郵遞區號

                // Maps "Y" to "1" and "N" to "9", and saves any other value unchanged. A null
                // subscription makes the switch throw, which is reported as "-2".
                switch (subscription) {
                    case "Y":
                        SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "1");
                        break;
                    case "N":
                        SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "9");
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
                // Marks the member as logged in and records that this login did not come through
                // the Facebook path.
                SharePreferencesUtility.setLoginStatus(context, SharedFunctions.mLoginStatus, true);
                SharePreferencesUtility.setIsFBLogin(context, SharedFunctions.mIsFBLogin, false);

                SharePreferencesUtility.setPlayPrefer(context, SharedFunctions.mPlayPrefer, playPrefer);
                SharePreferencesUtility.setChild1(context, SharedFunctions.mChild1, child_1);
                SharePreferencesUtility.setChild2(context, SharedFunctions.mChild2, child_2);
                SharePreferencesUtility.setChild3(context, SharedFunctions.mChild3, child_3);


                switch (merchantID) {
                    case "TRKHQ000":
                        break;
                    default:
                        break;
                }

                // 登入成功之後，預設當前member的商店索引為 0
                SharePreferencesUtility.setMemberMerchantIDIndex(context, SharedFunctions.mMemberMerchantIDIndex, 0);


            }


            // Returns an empty list when the code was not a success or no T0299 entries came back.
            return cardItems;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // -10 : Connection failed, try again, plz.
            // 網路發生錯誤，請稍後再試
            Intent intent = new Intent();
            // Receivers listening for API_RESPONSE_CODE_FAILED read ApiResponseCode and a
            // user-facing message that ends with the same code. The broadcast is skipped when
            // context is null.
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // -11 : Connection timeout, try again, plz.
            // 網路發生錯誤，請稍後再試。
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (NullPointerException e) {
            // This handler catches null values met anywhere in the parse or save steps, such as a
            // null responseCode or subscription.
            e.printStackTrace();
            // -2 : Null data, try again, plz.
            // 網路發生錯誤，請稍後再試。
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // -4 : "Connection was on error, try again, plz."
            // 網路發生錯誤，請稍後再試。
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // This handler catches the remaining failures, such as parser errors or a non-numeric
            // play count, and reports them all as "-1".
            e.printStackTrace();
            // -1 : "Other error"
            // 網路發生錯誤，請稍後再試。
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
            }
        }

        // Reached only after one of the handlers above has run and sent its broadcast.
        return null;
    }

}
