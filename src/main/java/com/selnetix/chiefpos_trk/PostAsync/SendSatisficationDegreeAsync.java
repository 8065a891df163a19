/*
 * Sends a satisfaction-survey payload to the ChiefPosService SOAP endpoint in the background and
 * reports the result as a broadcast Intent. The constructor stores the context and payload.
 * doInBackground builds the request from member data in shared preferences plus fixed API fields,
 * then encrypts and posts it. It decrypts the reply and parses it into responseCode and errorMsg.
 * An exception broadcasts API_RESPONSE_CODE_FAILED directly from the worker thread, while a parsed
 * reply is broadcast from onPostExecute, so each run sends at most one broadcast.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendSatisficationDegreeAsync extends AsyncTask<String, Void, Void> {

	/**
	 * Host reply code taken from the last TransXML element. onPostExecute treats "00" as success,
	 * and an empty or missing code becomes "96".
	 */
	public String responseCode;
	/**
	 * Starts empty and is replaced only by a non-empty T3920 value, so a reply without a message
	 * keeps the empty string.
	 */
	public String errorMsg = "";
	public Context mContext;
	public String T5542;
	/**
	 * Set only after the reply has been fully parsed. onPostExecute checks it so that runs ending
	 * in an exception, which already broadcast their own failure, do not broadcast again.
	 */
	private boolean mResponseParsed = false;
	
	public SendSatisficationDegreeAsync(Context mContext, String satisfactionData){
		this.mContext = mContext;
		T5542 = satisfactionData;
	}
	
	private void sendSatisficationDegreeConnect(Context context, String satisfactionData){
		try {
			String soapEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
					"<ChiefPosService xmlns=\"http://payservice.example/\">" +
					"<receiveData>";
			String soapEnvelopeEnd = "</receiveData>" +
					"</ChiefPosService>" +
					"</soap:Body></soap:Envelope>";

			String strMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
			String strMemberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
			String strbirthday = SharePreferencesUtility.getMemberBirthday(context, SharedFunctions.mMemberBirthday);
			String strpersonid = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
			String strmemberPassword = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
			String strzip = SharePreferencesUtility.getMemberZipcode(context, SharedFunctions.mMemberZipcode);
			String straddr = SharePreferencesUtility.getMemberAddress(context, SharedFunctions.mMemberAddress);
			String stremail = SharePreferencesUtility.getMemberEmail(context, SharedFunctions.mMemberEmail);
			String strmailSubscription = SharePreferencesUtility.getMemberSubscription(context, SharedFunctions.mMemberSubscription);
			String strGcmRegisterID = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

			// XML 塞資料
			String strMemberData = "";
			strMemberData += ConnectData.xmlTag("0100", "0300");
			strMemberData += ConnectData.xmlTag("0200", strMemberCardNumber);
			strMemberData += ConnectData.xmlTag("0203", strMemberPhoneNumber);
			strMemberData += ConnectData.xmlTag("0204", strbirthday);
			strMemberData += ConnectData.xmlTag("0230", "M");
			strMemberData += ConnectData.xmlTag("0231", strpersonid);
			strMemberData += ConnectData.xmlTag("0232", strmemberPassword);
			strMemberData += ConnectData.xmlTag("0237", stremail);
			strMemberData += ConnectData.xmlTag("0239", straddr);
			strMemberData += ConnectData.xmlTag("0247", strzip);
			strMemberData += ConnectData.xmlTag("0259", strmailSubscription); // 訂閱電子報
			strMemberData += ConnectData.xmlTag("0279", strGcmRegisterID);  // 訂閱推播


			String strAPIInfo = "";
			strAPIInfo += ConnectData.xmlTag("0300", "390001");
			strAPIInfo += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			strAPIInfo += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			strAPIInfo += ConnectData.xmlTag("4100", ConnectData.getUDID(context)); // 設備編號
			strAPIInfo += ConnectData.xmlTag("5509", "A");

			// The member block, the API block and the caller's satisfaction XML are joined in that
			// order and wrapped in a single Trans root before encryption.
			String strCryptoSendMsgXml = strMemberData + strAPIInfo + satisfactionData;
			strCryptoSendMsgXml = "<Trans>" + strCryptoSendMsgXml + "</Trans>";
			strCryptoSendMsgXml = TripleDESUtils.encode(strCryptoSendMsgXml);
			// The cipher text is URL-encoded after encryption and becomes the text of receiveData.
			// The reply is undone in reverse order: strip the envelope, URL-decode, then decrypt.
			strCryptoSendMsgXml = URLEncoder.encode(strCryptoSendMsgXml, "utf-8");
			String strSendMsgXml = soapEnvelope + strCryptoSendMsgXml + soapEnvelopeEnd;

			String strCryptoResponseMsgXml = HttpConnectUtils.HttpConnectAddSoap(strSendMsgXml);
			// The envelope is removed by exact string match, so the server's wrapper must match
			// this prefix and the suffix below character for character. Any difference leaves the
			// envelope in place, and it is passed on to URL-decoding and decryption.
			strCryptoResponseMsgXml = strCryptoResponseMsgXml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>" , "");
			strCryptoResponseMsgXml = strCryptoResponseMsgXml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			strCryptoResponseMsgXml = URLDecoder.decode(strCryptoResponseMsgXml, "utf-8");
			String strResponseMsgXml = TripleDESUtils.decode(strCryptoResponseMsgXml);

			XMLParser xmlParser = new XMLParser();
			// With several TransXML elements, each pass overwrites responseCode, so the last
			// element decides the result. With none, responseCode stays null and onPostExecute
			// turns it into "96".
			NodeList nodeList = xmlParser.getDomElement(strResponseMsgXml).getElementsByTagName("TransXML");

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element e = (Element) nodeList.item(i);

				responseCode = xmlParser.getValue(e, "T3900"); // 主機回覆碼
				String message = xmlParser.getValue(e, "T3920"); // 錯誤訊息
				if (message != null && !message.equals("")) {
					errorMsg = message;
				}

				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96"; // 解析失敗
				}
			}
			mResponseParsed = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			// The Intent is built before the null check, so a null context ends the method without
			// any broadcast.
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e){
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) return;
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public Void doInBackground(String... params) {
		// The varargs params are ignored; the payload comes from the constructor.
		sendSatisficationDegreeConnect(mContext, T5542);

		return null;
	}

	@Override
	public void onPostExecute(final Void result) {
		super.onPostExecute(result);
		// Skips runs that ended in an exception, whose failure broadcast was already sent from the
		// worker thread.
		if (!mResponseParsed) return;
		
		// Applies the "96" fallback again for a reply with no TransXML element, where the parsing
		// loop never ran.
		if (responseCode == null || responseCode.equals("")) {
			responseCode = "96"; // 解析失敗
		}

		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", responseCode);
		// Only the success path leaves out ApiResponseErrorMsg; a failure code always carries
		// errorMsg, which may be empty.
		if (responseCode.equals("00")) {
			// Success Code
			intent.setAction("API_RESPONSE_CODE_SUCCESS");
		} else {
			// Error Code
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
		}
		
		if (mContext == null) return;
		mContext.sendBroadcast(intent);
	}

}
