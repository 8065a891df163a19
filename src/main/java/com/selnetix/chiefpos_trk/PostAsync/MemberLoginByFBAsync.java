/*
 * Signs a member in with the given login id on a background thread and reports the result through
 * a broadcast to this app. The constructor stores the profile values, and doInBackground passes
 * them to memberLoginByFBConnect. That method builds a tagged XML transaction, encrypts it with
 * TripleDESUtils, wraps it in a SOAP envelope and posts it through HttpConnectUtils. The reply is
 * unwrapped, decrypted and parsed; a code of 00 or N3 fills the public fields, the played count in
 * LuckyGameItem and the gift data in MemberInfoData, and only 00 also saves the profile to shared
 * preferences. Every path, including each caught exception with its own negative code, ends in at
 * most one broadcast carrying ApiResponseCode.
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
 * All input comes from the constructor, and results are left in the public fields and in the map
 * handed to MemberInfoData.
 */
public class MemberLoginByFBAsync extends AsyncTask<String, Void, Void>{
	
	public Context mContext;
	public String loginID, name, email, phoneNumber, birthday;
	/**
	 * Starts empty, so a failure broadcast carries an empty message when the reply has no T3920
	 * text.
	 */
	public String errorMsg = "";
    /**
     * Filled from the reply only when the code is 00 or N3, and stays null otherwise.
     */
    public String gender, address, encryptedUserid, responseCode, responsePw, cardNumber;
	/**
	 * Collects gift entries from the reply; each task gets its own map, and that same object, not
	 * a copy, is handed to MemberInfoData.
	 */
	public HashMap<String, String> tag;
	
	public MemberLoginByFBAsync(Context context, String id, String tempName,
			String tempEmail, String tempNumber, String tempDate) {
		mContext = context;
		loginID = id;
		name = tempName;
		email = tempEmail;
		phoneNumber = tempNumber;
		birthday = tempDate;
		tag = new HashMap<String, String>();
	}
	
	
	@Override
	public Void doInBackground(String... params) {
		memberLoginByFBConnect(mContext, loginID, name, email, phoneNumber, birthday);
		return null;
	}
	
	/**
	 * The parameters are local copies, so reassigning tempName, tempDate or tempEmail never
	 * changes the name, birthday or email fields, while phoneNumber is assigned to the field
	 * directly.
	 */
	private void memberLoginByFBConnect(Context context, String id, String tempName, 
			String tempEmail, String tempNumber, String tempDate)
	{
		try{
			// The push registration id kept in preferences is sent under tag 0279.
			String gcmID = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			String data;
	        // Each xmlTag call yields one element, and the first call starts the string that the
	        // rest append to in order; the login id is sent twice, under 0231 and 0238.
	        data = ConnectData.xmlTag("0100", "0300");
	        data += ConnectData.xmlTag("0203", tempNumber);
	        data += ConnectData.xmlTag("0204", tempDate);
	        data += ConnectData.xmlTag("0230", "I");
	        data += ConnectData.xmlTag("0231", id);
	        data += ConnectData.xmlTag("0233", tempName);
	        data += ConnectData.xmlTag("0237", tempEmail);
	        data += ConnectData.xmlTag("0238", id);
	        data += ConnectData.xmlTag("0279", gcmID);
	        data += ConnectData.xmlTag("0300", "390001");
			data += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			data += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			data += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
	        data += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
	        data += ConnectData.xmlTag("5509", "A");
	        data = "<Trans>"+data+"</Trans>";
			// The payload is encrypted and then URL-encoded, so characters such as < or & cannot
			// break the envelope markup around receiveData.
			String sendData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>"
					+ URLEncoder.encode(TripleDESUtils.encode(data),"utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
	        String response = HttpConnectUtils.HttpConnectAddSoap(sendData);
	        // Strip the SOAP envelope before URL-decoding the payload
	        response = URLDecoder.decode(response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "")
	        		.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),"utf-8");
	        // Undoes the encryption on the reply, leaving a plain XML string for the parser.
	        String reviecedOrgin = TripleDESUtils.decode(response) ;
	        XMLParser xmlParser = new XMLParser();
	        Document doc = xmlParser.getDomElement(reviecedOrgin);
	        // Every TransXML element is handled in turn, so with several elements the later ones
	        // overwrite the fields set by earlier ones.
	        NodeList trans = doc.getElementsByTagName("TransXML");
	        for (int i = 0; i < trans.getLength(); i++) {
	        	Element element = (Element) trans.item(i);
	        	responseCode = xmlParser.getValue(element, "T3900");
	        	String errorTemp = xmlParser.getValue(element, "T3920");
				// Only a non-empty message is taken, so an earlier message is never cleared.
				if (errorTemp != null && !errorTemp.equals("")) {
					errorMsg = errorTemp;
				}
	        	// Both 00 and N3 count as a successful login for parsing and for the broadcast.
	        	if (responseCode != null && responseCode.equals("00")
						|| (responseCode != null && responseCode.equals("N3"))) {
					tempName = xmlParser.getValue(element, "T0233");
					tempDate = xmlParser.getValue(element, "T0204");
					phoneNumber = xmlParser.getValue(element, "T0203");
					tempEmail = xmlParser.getValue(element, "T0237");
					gender = xmlParser.getValue(element, "T0234");
					address = xmlParser.getValue(element, "T0239");
					encryptedUserid = xmlParser.getValue(element, "T0202");

					// A missing count becomes 0; text that is not a number throws
					// NumberFormatException, which ends in the -1 broadcast.
					String countTemp = xmlParser.getValue(element, "T0422");
					if (countTemp == null || countTemp.equals("")) {
						countTemp = "0";
					}
					LuckyGameItem.setDidPlayedCount(Integer.valueOf(countTemp));

					responsePw = xmlParser.getValue(element, "T0232");
					cardNumber = xmlParser.getValue(element, "T0200");

					// The counts are taken over the whole document, but each value is read from
					// the current element at index k.
					NodeList T5532 = doc.getElementsByTagName("T5532");
					NodeList T5538 = doc.getElementsByTagName("T5538");
					NodeList T5549 = doc.getElementsByTagName("T5549");
					NodeList T5573 = doc.getElementsByTagName("T5573");
					if (T5532.getLength() > 0) {
						for (int k = 0; k < T5532.getLength(); k++) {
							String temp1 = xmlParser.getChildValue(element, "T553206", k);
							String temp2 = xmlParser.getChildValue(element, "T553202", k);

							String T553206 = StringCheck.checkStringNotNull(temp1);
							String T553202 = StringCheck.checkStringNotNull(temp2);

							// The keys are fixed, so each pass replaces the previous pass's
							// values, and the map keeps only the last entry of each group; the tag
							// key names the last group written.
							tag.put("tag", "T5532");
							tag.put("T553206", T553206);
							tag.put("T553202", T553202);
						}
					}
					if (T5538.getLength() > 0) {
						for (int k = 0; k < T5538.getLength(); k++) {
							String temp1 = xmlParser.getChildValue(element, "T553805", k);
							String temp2 = xmlParser.getChildValue(element, "T553809", k);
							String temp3 = xmlParser.getChildValue(element, "T553810", k);
							String temp4 = xmlParser.getChildValue(element, "T553811", k);
							String temp5 = xmlParser.getChildValue(element, "T553814", k);

							String T553805 = StringCheck.checkStringNotNull(temp1);
							String T553809 = StringCheck.checkStringNotNull(temp2);
							String T553810 = StringCheck.checkStringNotNull(temp3);
							String T553811 = StringCheck.checkStringNotNull(temp4);
							String T553814 = StringCheck.checkStringNotNull(temp5);

							tag.put("tag", "T5538");
							tag.put("T553805", T553805);
							tag.put("T553809", T553809);
							tag.put("T553810", T553810);
							tag.put("T553811", T553811);
							tag.put("T553814", T553814);
						}
					}
					if (T5549.getLength() > 0) {
						for (int k = 0; k < T5549.getLength(); k++) {
							String temp1 = xmlParser.getChildValue(element, "T554913", k);

							String T554913 = StringCheck.checkStringNotNull(temp1);

							tag.put("tag", "T5549");
							tag.put("T554913", T554913);
						}
					}
					if (T5573.getLength() > 0) {
						for (int k = 0; k < T5573.getLength(); k++) {
							String temp1 = xmlParser.getChildValue(element, "T557302", k);
							String temp2 = xmlParser.getChildValue(element, "T557303", k);
							String temp3 = xmlParser.getChildValue(element, "T557304", k);

							String T557302 = StringCheck.checkStringNotNull(temp1);
							String T557303 = StringCheck.checkStringNotNull(temp2);
							String T557304 = StringCheck.checkStringNotNull(temp3);

							// This group marks itself under the key T5573 instead of tag, so tag
							// keeps naming the last earlier group.
							tag.put("T5573", "T5573");
							tag.put("T557302", T557302);
							tag.put("T557303", T557303);
							tag.put("T557304", T557304);
						}
					}
					// Any group with at least one entry makes the map non-empty and sets
					// loginGetPresent.
					if (tag.size() > 0) {
						MemberInfoData.loginGetPresent = true;
						MemberInfoData.loginGetPresentMap = tag;
					} else {
						MemberInfoData.loginGetPresent = false;
					}
				} else if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
			}
			// With no TransXML element at all, responseCode stays null and this call throws, which
			// is reported as -2.
			if (responseCode.equals("00")) {
				// The stored password is replaced only when the reply carries a non-empty one.
				if (responsePw != null && !responsePw.equals("")) {
					SharePreferencesUtility.setMemberLoginPw(context,
							SharedFunctions.mMemberLoginPw, responsePw);
				}
				// The id stored is the login id passed in, not one from the reply; gender, address
				// and the other values are saved even when the reply left them null.
				SharePreferencesUtility.setMemberIdNumber(context,
						SharedFunctions.mMemberIdNumber, id);
				SharePreferencesUtility.setMemberUsername(context,
						SharedFunctions.mMemberUsername, tempName);
				SharePreferencesUtility.setMemberGender(context,
						SharedFunctions.mMemberGender, gender);
				SharePreferencesUtility.setMemberBirthday(context,
						SharedFunctions.mMemberBirthday, tempDate);
				SharePreferencesUtility.setMemberPhoneNumber(context,
						SharedFunctions.mMemberPhoneNumber, phoneNumber);
				SharePreferencesUtility.setEncryptedUserid(context,
						SharedFunctions.mEncryptedUserid, encryptedUserid);
				SharePreferencesUtility.setMemberAddress(context,
						SharedFunctions.mMemberAddress, address);
				SharePreferencesUtility.setMemberEmail(context,
						SharedFunctions.mMemberEmail, tempEmail);
				SharePreferencesUtility.setMemberCardNumber(context,
						SharedFunctions.mMemberCardNumber, cardNumber);
				SharePreferencesUtility.setLoginStatus(context,
						SharedFunctions.mLoginStatus, true);
				SharePreferencesUtility.setIsFBLogin(context,
						SharedFunctions.mIsFBLogin, true);
			}
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			// N3 is broadcast as LOGIN_STATUS like 00, although nothing was written to preferences
			// for it.
			if (responseCode.equals("00")
					|| (responseCode.equals("N3"))) {
				intent.setAction("LOGIN_STATUS");
			} else {
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
			}
			// Without a context the method returns without any broadcast.
			if (context == null)return;
			// Limits delivery to receivers inside this app.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			// All failure messages share one text and differ only in the code shown in parentheses
			// at the end.
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)return;
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)return;
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)return;
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)return;
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)return;
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

}
