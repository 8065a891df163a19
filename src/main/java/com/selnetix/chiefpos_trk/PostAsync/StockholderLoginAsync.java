/*
 * Logs a member in against a SOAP service on a background thread, stores the returned profile, and
 * broadcasts the outcome. The constructor keeps the login ID, name and phone. doInBackground hands
 * them to stockholderLoginConnect, which encodes a request, sends it through HttpConnectUtils,
 * decodes the reply and parses it with XMLParser. Results go into the public fields, into shared
 * preferences and into static MemberInfoData fields. Every outcome, including each caught
 * exception, ends in exactly one broadcast limited to this app's package.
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

public class StockholderLoginAsync extends AsyncTask <String, Void, Void>{

	public Context mContext;

	/**
	 * Filled from the response. playPrefer and the child fields start as "" because they are built
	 * by concatenation, which would otherwise begin with the text "null". errorMsg starts as "" so
	 * a failure broadcast still carries a message extra when the server sends none.
	 */
	public String loginID,
			name,
			phone,
			responseCode,
			responsePw,
			username,
			gender,
			memberId,
			cardNumber,
			birthday,
			phoneNumber,
			encryptedUserid = "",
			address,
			email,
			zipcode,
			profileUrl,
			recommendPhone = "",
			memberGrade,
			subscription,
			merchantID,
			errorMsg = "",
			playPrefer = "",
			child_1 = "",
			child_2 = "",
			child_3 = "",
			sysNo;

	/**
	 * Collects values from the optional reward sections of the response and is handed by reference
	 * to MemberInfoData.loginGetPresentMap. Sections share the "tag" key, so a later section's
	 * marker overwrites an earlier one.
	 */
	public HashMap <String,String> tag;

	/**
	 * Only stores the arguments; nothing runs until the task is executed. memberLoginId becomes
	 * request field 0202, usernameStr becomes 0233 and memberPhone becomes 0203.
	 */
	public StockholderLoginAsync(Context context, String memberLoginId, String usernameStr, String memberPhone){
		this.mContext = context;
		this.loginID = memberLoginId;

		this.name = usernameStr;

		this.phone = memberPhone;

		this.tag = new HashMap<>();
	}

	/**
	 * params is ignored and null is returned. Results reach callers through the public fields and
	 * the broadcast, not through onPostExecute.
	 */
	@Override
	public Void doInBackground(String... params) {
		stockholderLoginConnect(mContext, loginID, name, phone);
		return null;
	}

	/**
	 * Arguments are taken by position: phonenumber receives loginID, pw receives name and mobile
	 * receives phone. On success phonenumber is also what gets saved as the member ID number.
	 */
	private void stockholderLoginConnect(Context context, String phonenumber, String pw, String mobile){
		try {
			// GCM
			String GCM_id = SharePreferencesUtility
					.getGcmRegisterid(context,
							SharedFunctions.mGcmRegisterid);

			// The <Trans> payload is Triple-DES encoded, then URL-encoded as UTF-8 so it can sit
			// as plain text inside receiveData. The reply is unwrapped by the reverse steps in
			// reverse order.
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body><ChiefPosService xmlns=\"http://paysvc.example/\"><receiveData>" +
					URLEncoder.encode(
							TripleDESUtils.encode(
									"<Trans>" +

											// MTI
											ConnectData.xmlTag("0100","0300") +
											ConnectData.xmlTag("0202", phonenumber) +
											// Mobile
											ConnectData.xmlTag("0203", mobile) +
											ConnectData.xmlTag("0230", "I") +
											ConnectData.xmlTag("0233", pw) +
											// GCM
											ConnectData.xmlTag("0279",GCM_id) +
											// PCode
											ConnectData.xmlTag("0300", "390001") +
											// Time
											ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
											// Date
											ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
											// UDID
											ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
											// MID
											ConnectData.xmlTag("4200",ConnectData.getMemberMerchantID(context))+
											ConnectData.xmlTag("5509", "A") +

											"</Trans>"
							),"utf-8"
					) +
					"</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// Strips the response envelope by exact literal match, and its attribute order differs
			// from the request's. A reply whose envelope text differs in any way keeps its markup,
			// and that markup is passed on to the decoders.
			String temp = HttpConnectUtils.HttpConnectAddSoap(xml).
					replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
							"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
							"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
							"<soap:Body><ChiefPosServiceResponse xmlns=\"http://paysvc.example/\"><ChiefPosServiceResult>","").
					replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");
			// URL-decode first, then Triple-DES decode, which undoes the request's encoding order
			// and yields the plain response XML.
			String decodeString = TripleDESUtils.decode(URLDecoder.decode(temp,"utf-8"));
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(decodeString);
			// With several TransXML elements, later ones overwrite fields set by earlier ones.
			// With none, responseCode stays null, so the success check after the loop throws
			// NullPointerException, which is reported as -2.
			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				responseCode = parser.getValue(e, "T3900");

				String errorMsgXML = parser.getValue(e, "T3920");
				// Only a non-empty message replaces errorMsg; otherwise it keeps its "" default.
				if(errorMsgXML!=null&&!errorMsgXML.equals("")){
					this.errorMsg = errorMsgXML;
				}

				// Both 00 and N3 count as success, here and in both checks after the loop.
				if((responseCode!=null&&responseCode.equals("00"))||(responseCode!=null&&responseCode.equals("N3"))){

					username = parser.getValue(e, "T0233");
					gender = parser.getValue(e, "T0234");
					memberId = parser.getValue(e, "T0205");
					birthday = parser.getValue(e,"T0204");
					phoneNumber = parser.getValue(e,"T0203");
					encryptedUserid = parser.getValue(e,"T0202");
					address = parser.getValue(e,"T0239");
					email = parser.getValue(e,"T0237");
					zipcode = parser.getValue(e,"T0247");

					//大頭貼網址
					profileUrl = parser.getValue(e,"T0242");
					recommendPhone = parser.getValue(e,"T0243");
					memberGrade = parser.getValue(e,"T0251");
					subscription = parser.getValue(e,"T0259");
					merchantID = parser.getValue(e,"T4200");

					//玩過的店家的數目
					String playedCount = parser.getValue(e,"T0422");
					// A missing or empty count becomes "0" so Integer.valueOf has a number to
					// parse. A non-numeric value throws NumberFormatException, which the generic
					// catch reports as -1.
					playedCount = (playedCount!=null)&&!playedCount.equals("")?playedCount:"0";
					LuckyGameItem.setDidPlayedCount(Integer.valueOf(playedCount));

					//T0232,密碼
					responsePw = parser.getValue(e, "T0232");
					//會員卡號碼
					cardNumber = parser.getValue(e,"T0200");

					//會員E-wallet pay
					String eWalletPayPwIsSet = parser.getValue(e,"T02C6");
					// Same rule as the played count: a missing or empty value is stored as "0".
					eWalletPayPwIsSet = (eWalletPayPwIsSet!=null)&&!eWalletPayPwIsSet.equals("")?
							eWalletPayPwIsSet:"0";
					MemberInfoData.isMemberHasEWalletPayPassword = eWalletPayPwIsSet;

					// These search the whole document, not just e, so the counts include matches
					// in every TransXML. The values themselves are read from e by index.
					NodeList chooseGameNL = doc.getElementsByTagName("T0257");
					NodeList pastGameNL = doc.getElementsByTagName("T0298");
					NodeList currentGameNL = doc.getElementsByTagName("T5532");
					NodeList game8NL = doc.getElementsByTagName("T5538");
					NodeList game9NL = doc.getElementsByTagName("T5549");
					NodeList game4NL = doc.getElementsByTagName("T5573");

					for(int ii=0;ii<chooseGameNL.getLength();ii++){
						// Every preference gets a trailing comma; two entries a and b give "a,b,".
						playPrefer += parser.getChildValue(e,"T0257",ii) + ",";
					}

					if(pastGameNL.getLength() > 0) {
						for(int j=0;j<pastGameNL.getLength();j++){
							String t029801 = parser.getChildValue(e,"T029801",j);
							String t029802 = parser.getChildValue(e,"T029802",j);
							String t029803 = parser.getChildValue(e,"T029803",j);
							String t029804 = parser.getChildValue(e,"T029806",j);
							t029801 = StringCheck.checkStringNotNull(t029801);
							t029802 = StringCheck.checkStringNotNull(t029802);
							t029803 = StringCheck.checkStringNotNull(t029803);
							t029804 = StringCheck.checkStringNotNull(t029804);
							// Only the first three entries are kept, one per child field, each as
							// four comma-joined values, the fourth taken from T029806. For
							// example, values A, B, C and D at index 0 give child_1 = "A,B,C,D".
							switch (j){
								case 0:
									child_1 = t029801+","+t029802+","+t029803+","+t029804;
									break;
								case 1:
									child_2 = t029801+","+t029802+","+t029803+","+t029804;
									break;
								case 2:
									child_3 = t029801+","+t029802+","+t029803+","+t029804;
									break;
							}
						}
					}

					// Every entry writes the same keys, so with several entries only the last
					// one's values remain in the map.
					if(currentGameNL.getLength() > 0) {
						for(int j=0;j<currentGameNL.getLength();j++){
							String t553206 = parser.getChildValue(e,"T553206",j);
							String t553202 = parser.getChildValue(e,"T553202",j);
							t553206 = StringCheck.checkStringNotNull(t553206);
							t553202 = StringCheck.checkStringNotNull(t553202);
							tag.put("tag","T5532");
							tag.put("T553206",t553206);
							tag.put("T553202",t553202);
						}
					}
					if(game8NL.getLength() > 0) {
						for(int j=0;j<game8NL.getLength();j++){
							String t553805 = parser.getChildValue(e,"T553805",j);
							String t553809 = parser.getChildValue(e,"T553809",j);
							String t553810 = parser.getChildValue(e,"T553810",j);
							String t553811 = parser.getChildValue(e,"T553811",j);
							String t553814 = parser.getChildValue(e,"T553814",j);
							t553805 = StringCheck.checkStringNotNull(t553805);
							t553809 = StringCheck.checkStringNotNull(t553809);
							t553810 = StringCheck.checkStringNotNull(t553810);
							t553811 = StringCheck.checkStringNotNull(t553811);
							t553814 = StringCheck.checkStringNotNull(t553814);
							tag.put("tag","T5538");
							tag.put("T553805",t553805);
							tag.put("T553809",t553809);
							tag.put("T553810",t553810);
							tag.put("T553811",t553811);
							tag.put("T553814",t553814);
						}
					}
					if(game9NL.getLength() > 0) {
						for(int j=0;j<game9NL.getLength();j++){
							String t554913 = parser.getChildValue(e,"T554913",j);
							t554913 = StringCheck.checkStringNotNull(t554913);
							tag.put("tag","T5549");
							tag.put("T554913",t554913);
						}
					}
					if(game4NL.getLength() > 0) {
						for(int j=0;j<game4NL.getLength();j++){
							String t557302 = parser.getChildValue(e,"T557302",j);
							String t557303 = parser.getChildValue(e,"T557303",j);
							String t557304 = parser.getChildValue(e,"T557304",j);
							t557302 = StringCheck.checkStringNotNull(t557302);
							t557303 = StringCheck.checkStringNotNull(t557303);
							t557304 = StringCheck.checkStringNotNull(t557304);
							// This section records its marker under key T5573 rather than "tag",
							// so it leaves the marker from the sections above untouched.
							tag.put("T5573","T5573");
							tag.put("T557302",t557302);
							tag.put("T557303",t557303);
							tag.put("T557304",t557304);
						}
					}
					// loginGetPresent is false only when none of the reward sections appeared. In
					// that case loginGetPresentMap is not reassigned.
					if(tag.size()>0){
						MemberInfoData.loginGetPresent = true;
						MemberInfoData.loginGetPresentMap = tag;
					}else{
						MemberInfoData.loginGetPresent = false;
					}
				} else if(responseCode==null||responseCode.equals("")){
					// no response code from the server
					responseCode = "96";
				}
			}

			// Preferences are written only on success; after a failure, previously stored member
			// data is left as it was.
			if(responseCode.equals("00")||responseCode.equals("N3")){
				// The stored password is replaced only when the reply carries a non-empty one.
				if(responsePw!=null&&!responsePw.equals("")) {
					SharePreferencesUtility.setMemberLoginPw(context, SharedFunctions.mMemberLoginPw, responsePw);
				}
				SharePreferencesUtility.setMemberIdNumber(context, SharedFunctions.mMemberIdNumber, phonenumber);
				SharePreferencesUtility.setMemberUsername(context, SharedFunctions.mMemberUsername, username);
				SharePreferencesUtility.setMemberGender(context, SharedFunctions.mMemberGender, gender);
				SharePreferencesUtility.setMemberBirthday(context, SharedFunctions.mMemberBirthday, birthday);
				SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber, phoneNumber);
				SharePreferencesUtility.setEncryptedUserid(context, SharedFunctions.mEncryptedUserid, encryptedUserid);
				SharePreferencesUtility.setMemberAddress(context, SharedFunctions.mMemberAddress, address);
				SharePreferencesUtility.setMemberEmail(context, SharedFunctions.mMemberEmail, email);
				SharePreferencesUtility.setMemberZipcode(context, SharedFunctions.mMemberZipcode, zipcode);


				// "Y" is stored as "1" and "N" as "9"; anything else is stored as received. A null
				// subscription makes the switch throw NullPointerException, reported as -2.
				switch (this.subscription) {
					case "Y":
						SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "1");
						break;
					case "N":
						SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "9");
						break;
					default:
						SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, this.subscription);
						break;
				}


				SharePreferencesUtility.setMemberId(context, SharedFunctions.mMemberId, memberId);
				SharePreferencesUtility.setProfileUrl(context, SharedFunctions.mProfileUrl, profileUrl);
				SharePreferencesUtility.setMemberGrade(context, SharedFunctions.mMemberGrade, memberGrade);
				SharePreferencesUtility.setMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone, recommendPhone);
				SharePreferencesUtility.setMemberCardNumber(context, SharedFunctions.mMemberCardNumber, cardNumber);

				// The login flag is written only after the profile fields above, and the FB login
				// flag is cleared for this login path.
				SharePreferencesUtility.setLoginStatus(context, SharedFunctions.mLoginStatus, true);


				SharePreferencesUtility.setIsFBLogin(context, SharedFunctions.mIsFBLogin, false);

				SharePreferencesUtility.setPlayPrefer(context, SharedFunctions.mPlayPrefer, playPrefer);
				SharePreferencesUtility.setChild1(context, SharedFunctions.mChild1, child_1);
				SharePreferencesUtility.setChild2(context, SharedFunctions.mChild2, child_2);
				SharePreferencesUtility.setChild3(context, SharedFunctions.mChild3, child_3);

				// Every merchant ID, including TRKHQ000, stores index 0. A null merchantID still
				// throws NullPointerException in the switch.
				switch (this.merchantID){
					case "TRKHQ000":
					default:
						SharePreferencesUtility.setMemberMerchantIDIndex(context,SharedFunctions.mMemberMerchantIDIndex,0);
						break;
				}
			}
			// ApiResponseCode is always attached; ApiResponseErrorMsg is added only on the failure
			// action.
			Intent loginStatusIntent = new Intent();
			loginStatusIntent.putExtra("ApiResponseCode",responseCode);
			if(responseCode.equals("00")||responseCode.equals("N3")){
				loginStatusIntent.setAction("LOGIN_STATUS");
			}else{
				loginStatusIntent.setAction("API_RESPONSE_CODE_FAILED");
				loginStatusIntent.putExtra("ApiResponseErrorMsg",errorMsg);
			}
			// setPackage limits delivery to receivers inside this app. With a null context,
			// nothing is broadcast.
			if(context != null){
				loginStatusIntent.setPackage(context.getPackageName());
				context.sendBroadcast(loginStatusIntent);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-10");
			i.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-10)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-11");
			i.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-11)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
		} catch(NullPointerException e){
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-2");
			i.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-2)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-4");
			i.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-4)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-1");
			i.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-1)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);
			}
		}
	}
}
