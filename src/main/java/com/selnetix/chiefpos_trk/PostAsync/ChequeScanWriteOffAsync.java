/*
 * Sends a cheque write-off request built from the stored member profile and a scanned code, then
 * broadcasts the server's result. The constructor keeps the context, the QR code text and a
 * pre-built T5549 fragment, and doInBackground passes them to chequeScanWriteOffConnect. That
 * method reads member fields through SharePreferencesUtility, assembles tags with
 * ConnectData.xmlTag, and uses SOAP wrapping, TripleDESUtils encoding and XMLParser reading. Any
 * parsed reply is broadcast as GET_CHEQUE_WRITEOFF_RESULT, while a caught exception is broadcast
 * as API_RESPONSE_CODE_FAILED with a negative code; the chosen code is also returned as a string.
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

public class ChequeScanWriteOffAsync extends AsyncTask<String, Void, String>{

	public Context mContext;
	/**
	 * This value is appended unchanged after the other tags rather than wrapped by xmlTag, so it
	 * must already be tag-formatted XML.
	 */
	public String T5549;
	public String QRCode;
	/**
	 * Taken from the last TransXML element's T3900 value, with "96" used when that value is empty;
	 * it stays null when the reply has no TransXML element, and is then broadcast and returned as
	 * null.
	 */
	public String responseCode;
	public String errorMsg = "";
	
	public ChequeScanWriteOffAsync(Context mContext, String T5549, String QRCode){
		this.mContext = mContext;
		this.T5549 = T5549;
		this.QRCode = QRCode;
	}
	
	/**
	 * The varargs are ignored; all inputs come from the constructor.
	 */
	@Override
	public String doInBackground(String... args) {
		return chequeScanWriteOffConnect(mContext, T5549, QRCode);
	}
	
	/**
	 * Returns the server code on success, "96" when no context is held, or the negative code of
	 * the caught exception; the broadcast carries the same code except in the no-context case.
	 */
	private String chequeScanWriteOffConnect(Context mActivity, String T5549, String QRCode){
		try {
			// Member profile values are read through SharePreferencesUtility, and each call is
			// also given the matching SharedFunctions field.
			String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mActivity, SharedFunctions.mMemberCardNumber);
			String memberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(mActivity, SharedFunctions.mMemberPhoneNumber);
			String memberBirthday = SharePreferencesUtility.getMemberBirthday(mActivity, SharedFunctions.mMemberBirthday);
			String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(mActivity, SharedFunctions.mMemberIdNumber);
			String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mActivity, SharedFunctions.mMemberLoginPw);
			String memberZipcode = SharePreferencesUtility.getMemberZipcode(mActivity, SharedFunctions.mMemberZipcode);
			String memberAddress = SharePreferencesUtility.getMemberAddress(mActivity, SharedFunctions.mMemberAddress);
			String memberEmail = SharePreferencesUtility.getMemberEmail(mActivity, SharedFunctions.mMemberEmail);
			String memberSubscription = SharePreferencesUtility.getMemberSubscription(mActivity, SharedFunctions.mMemberSubscription);
			String GCMRegisterID = SharePreferencesUtility.getGcmRegisterid(mActivity, SharedFunctions.mGcmRegisterid);
			// The tag order inside <Trans> follows the order of the xmlTag calls, and T5549 goes
			// last, after tag 5509.
			String trans = ConnectData.xmlTag("0100", "0300");
			trans += ConnectData.xmlTag("0200", memberCardNumber);
			trans += ConnectData.xmlTag("0203", memberPhoneNumber);
			trans += ConnectData.xmlTag("0204", memberBirthday);
			trans += ConnectData.xmlTag("0230", "M");
			trans += ConnectData.xmlTag("0231", memberIdNumber);
			trans += ConnectData.xmlTag("0232", memberLoginPw);
			trans += ConnectData.xmlTag("0237", memberEmail);
			trans += ConnectData.xmlTag("0239", memberAddress);
			trans += ConnectData.xmlTag("0247", memberZipcode);
			trans += ConnectData.xmlTag("0259", memberSubscription);
			trans += ConnectData.xmlTag("0279", GCMRegisterID);
			trans += ConnectData.xmlTag("0300", "390001");
			trans += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			trans += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			trans += ConnectData.xmlTag("4100", ConnectData.getUDID(mActivity));
			trans += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(mActivity));
			trans += ConnectData.xmlTag("5503", QRCode);
			trans += ConnectData.xmlTag("5509", "A");
			trans += T5549;
			// encrypted, URL-encoded transaction wrapped in a SOAP envelope
			String soapData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
					+ URLEncoder.encode(TripleDESUtils.encode("<Trans>" + trans + "</Trans>"), "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// Blocks the background thread until the server answers; network failures surface as
			// the exceptions caught below.
			String decodeString = HttpConnectUtils.HttpConnectAddSoap(soapData);
			// strip the SOAP envelope around the encrypted result
			decodeString = decodeString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			decodeString = decodeString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Decodes in reverse order of the request encoding, URL-decoding first and then
			// TripleDESUtils.decode.
			decodeString = TripleDESUtils.decode(URLDecoder.decode(decodeString, "utf-8"));

			XMLParser parser = new XMLParser();
			Document doc= parser.getDomElement(decodeString);
			NodeList nl = doc.getElementsByTagName("TransXML");
			
			// Only the code and the message are taken from the reply; with several TransXML
			// elements, the last element's code wins, along with the last non-empty message.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i); 
			
				responseCode = parser.getValue(e, "T3900");
				if(responseCode == null || responseCode.equals("")){
					responseCode = "96";
				}
				String errMsg = parser.getValue(e, "T3920");
				if(errMsg != null && !errMsg.equals("")){
					errorMsg = errMsg;
				}
			}
				
			// Sent for every parsed reply, whether or not the code is "00", so the receiver has to
			// check ApiResponseCode.
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.setAction("GET_CHEQUE_WRITEOFF_RESULT");
			returnCodeIntent.putExtra("ApiResponseCode", responseCode);
			returnCodeIntent.putExtra("ApiResponseErrorMsg", errorMsg);
			// Without a context, "96" is returned instead of the parsed code and nothing is
			// broadcast.
			if(mActivity == null){
				return "96";
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return responseCode;
			}
		} catch (ClientProtocolException e) {
			// Each handler broadcasts API_RESPONSE_CODE_FAILED with its code and a fixed message
			// ending in that code, and it returns the same code even when there is no context to
			// broadcast through.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-10");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null ){
				return "-10";
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return "-10";
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-11");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return "-11";
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return "-11";
			}
		} catch (IOException e) {
			// IOException is caught after its subclasses ClientProtocolException and
			// SocketTimeoutException, which keep their own codes -10 and -11; other I/O failures
			// map to -4.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-4");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return "-4";
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return "-4";
			}
		} catch (NullPointerException e) {
			// NullPointerException is unrelated to the I/O types, so its place after them does not
			// matter; it maps to -2.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-2");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return "-2";
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return "-2";
			}
		} catch (Exception e) {
			// Any exception not matched above ends here with code -1.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-1");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return "-1";
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return "-1";
			}
			
		} 
	}
	

}
