/*
 * Sends a member's add-favorite request for an event to the SOAP service on a background thread.
 * The outcome is reported as a broadcast Intent, not as a task result. The constructor stores the
 * context and credentials, and doInBackground passes them to addMyFavoriteActivityConnect, which
 * does the whole round trip. That method builds the tagged XML, 3DES-encodes it, URL-encodes it
 * and wraps it in a SOAP envelope before posting it. It then unwraps, decodes and parses the
 * reply. Success broadcasts GET_ADD_MY_FAVORITE_RETURN_BS, and any server error or exception
 * broadcasts API_RESPONSE_CODE_FAILED with a code and a message.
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

public class AddMyFavoriteEventAsync extends AsyncTask<String, Void, Void> {

	/**
	 * Holds the result code from the last parsed TransXML element. It stays null until a reply is
	 * parsed, and an empty or missing T3900 becomes "96".
	 */
	public String responseCode;
	/**
	 * Starts empty and is overwritten only by a non-empty T3920 value, so a server failure with no
	 * text broadcasts an empty message.
	 */
	public String errorMsg = "";
	public Context mContext;
	public String cardNumber;
	public String loginID;
	public String loginPassword;
	public String eventTag;

	public AddMyFavoriteEventAsync(Context ct, String cardNumber,
			String loginID, String loginPassword, String eventTag) {
		mContext = ct;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.eventTag = eventTag;
	}

	/**
	 * The varargs are ignored because all input comes from the constructor fields and the outcome
	 * leaves only through broadcasts, so the result is always null.
	 */
	@Override
	public Void doInBackground(String... params) {
		addMyFavoriteActivityConnect(mContext, cardNumber, loginID,
				loginPassword, eventTag);

		return null;
	}

	// 加入最愛活動
	private void addMyFavoriteActivityConnect(Context ct, String cardNumber1,
			String loginID1, String loginPassword1, String eventTag1) {
		try {
			String mGcmRegisterid = SharePreferencesUtility
					.getGcmRegisterid(ct,
							SharedFunctions.mGcmRegisterid);
			
			// Tags are concatenated in a fixed order, and the caller's eventTag1 is appended raw
			// after them inside the Trans element, so it must already be tag markup.
			String dataTag = "";
			dataTag += ConnectData.xmlTag("0100", "0300");
			dataTag += ConnectData.xmlTag("0200", cardNumber1);
			dataTag += ConnectData.xmlTag("0230", "L");				//登入方式(會員登入)
			dataTag += ConnectData.xmlTag("0231", loginID1);		//登入帳號
			dataTag += ConnectData.xmlTag("0232", loginPassword1);	//登入密碼
			dataTag += ConnectData.xmlTag("0279", mGcmRegisterid);	//行動裝置手機推播訊息代碼
			dataTag += ConnectData.xmlTag("0300", "390001");		//交易代碼
			dataTag += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());	//交易時間
			dataTag += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());	//交易日期
			dataTag += ConnectData.xmlTag("4100", ConnectData.getUDID(ct));
			dataTag += ConnectData.xmlTag("5509", "A");				//OS系統別(A:Android)

			String sendxmlData = dataTag + eventTag1;

			sendxmlData = "<Trans>" + sendxmlData + "</Trans>";

			// change string to 3des encode
			String encoded = TripleDESUtils.encode(sendxmlData);

			// The encoded text is percent-encoded so it can sit as text inside receiveData, and
			// the reply goes through the same two steps in reverse below.
			String code = URLEncoder.encode(encoded, "utf-8");

			String refstring = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://merchant-service.example/\"><receiveData>"
					+ code
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String resultSOAP = HttpConnectUtils.HttpConnectAddSoap(refstring);

			// These replacements strip the response envelope only on an exact text match, so a
			// reply whose prefix or suffix differs by any character reaches the decoders with its
			// wrapper still attached.
			resultSOAP = resultSOAP.replace(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://merchant-service.example/\"><ChiefPosServiceResult>", "");
			resultSOAP = resultSOAP.replace(
					"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			String resultEncode = URLDecoder.decode(resultSOAP, "utf-8");
			// change 3des decode to string
			String resultDecode = TripleDESUtils.decode(resultEncode);

			XMLParser parser = new XMLParser();
			String xml = resultDecode;
			Document doc = parser.getDomElement(xml);

			NodeList nl = doc.getElementsByTagName("TransXML");
			// When there are several TransXML elements, each pass overwrites responseCode, so the
			// last element decides the outcome, while errorMsg keeps the last non-empty T3920
			// seen.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				
				String temp = parser.getValue(e, "T3920");
				if(temp != null && !temp.equals("")){
					errorMsg = temp;
				}
				
			}

			Intent intent = new Intent();
			if (responseCode.equals("00")) {
				intent.setAction("GET_ADD_MY_FAVORITE_RETURN_BS");
				intent.putExtra("GetAddMyFavoriteStatus",
						responseCode);
			} else {
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
			}

			// With no context the intent is built but never sent, so no receiver hears about this
			// request.
			if (ct == null) {
				return;
			}
			ct.sendBroadcast(intent);

		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are both IOException subtypes, so
			// their handlers must stay ahead of the IOException one or codes -10 and -11 would
			// never be reported.
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if (ct == null) {
				return;
			}
			ct.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if (ct == null) {
				return;
			}
			ct.sendBroadcast(intent);
		} catch (NullPointerException e) {
			// Every handler sends the same generic network message with a distinct negative code
			// appended (-10, -11, -2, -4, -1), so receivers can tell the failure kind only from
			// that number.
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if (ct == null) {
				return;
			}
			ct.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if (ct == null) {
				return;
			}
			ct.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if (ct == null) {
				return;
			}
			ct.sendBroadcast(intent);
		}
	}
}
