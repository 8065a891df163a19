/*
 * Requests an app activation code for a phone number on a background thread, stores any code
 * returned, and tells the UI the outcome by broadcast. doInBackground runs
 * appCentificationConnect, which builds and encrypts the request and posts it in a SOAP envelope.
 * That method then parses the reply into responseCode and errorMsg and saves the code.
 * onPostExecute runs afterwards on the main thread and broadcasts success or failure from those
 * fields. The mResponseParsed flag links the two halves. The background catch blocks already
 * broadcast their own failure, and leaving the flag false makes onPostExecute send nothing more.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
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

public class AppCertificationAsync extends AsyncTask<String, Void, String> {

	public Context mContext;
	/**
	 * Set on the background thread from T3900 and read in onPostExecute to choose the broadcast.
	 */
	public String responseCode;
	public String phoneNumber = "";
	public String errorMsg = "";
	/**
	 * Chooses the success action: true broadcasts GET_APP_CERTIFICATION_CODE, and false broadcasts
	 * RESEND_APP_CERTIFICATION.
	 */
	public Boolean comeFromAppCertification;
	/**
	 * Becomes true only when the request, decode and parse all finish without an exception.
	 */
	private boolean mResponseParsed = false;

	public AppCertificationAsync(Context ct, String phoneNumber,
			Boolean comeFromAppCertification) {
		mContext = ct;
		this.phoneNumber = phoneNumber;
		this.comeFromAppCertification = comeFromAppCertification;
	}

	/**
	 * params is ignored because the phone number comes from the constructor, and null is always
	 * returned because onPostExecute reads the fields instead of the result.
	 */
	@Override
	public String doInBackground(String... params) {
		// 取得開通碼
		appCentificationConnect(mContext, phoneNumber);
		return null;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// An exception has already produced its own failure broadcast in the background, so
		// returning here stops receivers from getting a second one.
		if (!mResponseParsed) return;

		// If the request succeeded, do the following.
		if (responseCode != null && !responseCode.equals("")
				&& responseCode.equals("00")) {

			if (comeFromAppCertification) {

				// get APP certification code
				Intent intent = new Intent();
				intent.setAction("GET_APP_CERTIFICATION_CODE");

				if (mContext == null) {
					return;
				}
				mContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent();
				intent.setAction("RESEND_APP_CERTIFICATION");

				if (mContext == null) {
					return;
				}
				mContext.sendBroadcast(intent);
			}
		} else {
			// responseCode is still null here only when the reply had no TransXML element, because
			// the parse loop already turned empty values into "96". This repeats the mapping, so a
			// reply with no TransXML element still broadcasts code "96".
			if (responseCode == null) {
				responseCode = "96";
			} else if (responseCode.equals("")) {
				responseCode = "96";
			}

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			// The failure message is fixed text, and the server's T3920 text held in errorMsg is
			// not sent with it.
			intent.putExtra("ApiResponseErrorMsg", "網路連線逾時，請重新申請開通碼");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		}

	}

	// 取得開通碼
	private void appCentificationConnect(Context ct, String phoneNumber1) {
		try {
			String mGcmRegisterid = SharePreferencesUtility
					.getGcmRegisterid(ct,
							SharedFunctions.mGcmRegisterid);
			
			String dataTag = "";
			dataTag += ConnectData.xmlTag("0100", "0300");
			// The phone number goes in tag 0203 with no card or login tags, and tag 4200 adds the
			// member merchant ID read through ConnectData.
			dataTag += ConnectData.xmlTag("0203", phoneNumber1);
			dataTag += ConnectData.xmlTag("0230", "A");
			dataTag += ConnectData.xmlTag("0279", mGcmRegisterid);
			dataTag += ConnectData.xmlTag("0300", "390001");
			dataTag += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());	//交易時間
			dataTag += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());	//交易日期
			dataTag += ConnectData.xmlTag("4100", ConnectData.getUDID(ct));
			dataTag += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(ct)); //會員好記代碼
			dataTag += ConnectData.xmlTag("5509", "A");

			String sendxmlData = dataTag;

			sendxmlData = "<Trans>" + sendxmlData + "</Trans>";

			// change string to 3des encode
			String encoded = TripleDESUtils.encode(sendxmlData);

			String code = URLEncoder.encode(encoded, "utf-8");

			String refstring = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://merchant-service.example/\"><receiveData>"
					+ code
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// The reply goes through the usual steps: its fixed SOAP wrapper is stripped by exact
			// text match, then it is URL-decoded, 3DES-decoded and parsed as XML.
			String resultSOAP = HttpConnectUtils.HttpConnectAddSoap(refstring);

			resultSOAP = resultSOAP.replace(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://merchant-service.example/\"><ChiefPosServiceResult>", "");
			resultSOAP = resultSOAP.replace(
					"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			String resultEncode = URLDecoder.decode(resultSOAP,
					"utf-8");
			// change 3des decode to string
			String resultDecode = TripleDESUtils.decode(resultEncode);

			XMLParser parser = new XMLParser();
			String xml = resultDecode;
			Document doc = parser.getDomElement(xml);

			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);

				responseCode = parser.getValue(e, "T3900");
				// errorMsg is overwritten on every pass, even when T3920 is absent, so it holds
				// whatever getValue returns for the last element.
				errorMsg = parser.getValue(e, "T3920");

				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}

				String certificationCode = parser.getValue(e, "T0221");
				// the certification code itself is not logged
				Log.d("###", "T0221 received = "
						+ (certificationCode != null && !certificationCode.equals("")));

				// An empty or missing T0221 leaves any previously stored code untouched. A
				// non-empty one replaces it both in the static MemberInfoData field and in shared
				// preferences.
				if (certificationCode == null || certificationCode.equals("")) {
					// do nothing
				} else {
					MemberInfoData.certificationCode = certificationCode;
					SharePreferencesUtility.setMemberCertificationCode(ct,
							SharedFunctions.mMemberCertificationCode,
							certificationCode);
				}
			}
			// Setting the flag last means any exception above leaves it false, which tells
			// onPostExecute that a failure broadcast was already sent.
			mResponseParsed = true;

		} catch (ClientProtocolException e) {
			// These handlers broadcast straight from the background thread, and their order keeps
			// the IOException subtypes ahead of IOException itself.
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
			// A NullPointerException during parsing also lands here, so an unreadable reply is
			// reported as -2 and onPostExecute sends nothing.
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
