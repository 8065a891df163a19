/*
 * Requests a certification code for a phone number from the ChiefPos SOAP service on a background
 * thread and reports the outcome by broadcast. doInBackground builds an XML transaction from fixed
 * field codes, device data and the stored GCM registration id. It 3DES-encrypts and URL-encodes
 * that transaction inside a SOAP envelope, then strips the reply envelope, URL-decodes, decrypts
 * and parses the reply. The response code goes into fields, and any returned code goes into
 * MemberInfoData and shared preferences. onPostExecute then broadcasts success or failure on the
 * UI thread, but only if parsing finished; exception paths broadcast their own negative codes from
 * the background thread instead.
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

public class GetCertificationCodeForRequestPasswordAsync extends
		AsyncTask<String, Void, String> {

	public String responseCode;
	public String phoneNumber = "";
	public String errorMsg = "";
	public Context mContext;
	/**
	 * Becomes true only after the reply has been fully parsed. onPostExecute checks it, so a run
	 * that ended in an exception, and already broadcast a failure, does not broadcast a second
	 * one.
	 */
	private boolean mResponseParsed = false;

	public GetCertificationCodeForRequestPasswordAsync(Context context,
			String mPhoneNumber) {
		mContext = context;
		phoneNumber = mPhoneNumber;
	}

	/**
	 * 取得開通碼
	 * @param mContext
	 * @param mPhoneNumber
	 */
	private void GetCertificationCodeForRequestPasswordConnect(Context mContext,
			String mPhoneNumber) {
		try {
			String getXMLTag = "";

			// The registration id read here is sent as field 0279.
			String memberGCMRegisterid = SharePreferencesUtility
					.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

			getXMLTag += ConnectData.xmlTag("0100", "0300");
			getXMLTag += ConnectData.xmlTag("0203", mPhoneNumber);
			getXMLTag += ConnectData.xmlTag("0230", "A");
			getXMLTag += ConnectData.xmlTag("0279", memberGCMRegisterid);
			getXMLTag += ConnectData.xmlTag("0300", "390001");
			getXMLTag += ConnectData.xmlTag("1200",
					ConnectData.getCurrentTimeString());
			getXMLTag += ConnectData.xmlTag("1300",
					ConnectData.getCurrentDateString());
			getXMLTag += ConnectData.xmlTag("4100",
					ConnectData.getUDID(mContext));
			getXMLTag += ConnectData.xmlTag("4200",
					ConnectData.getMemberMerchantID(mContext));
			getXMLTag += ConnectData.xmlTag("5509", "A");

			// 做加密處理
			String getWebServiceString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://merchant-service.example/\"><receiveData>"
					+ URLEncoder.encode(
							TripleDESUtils.encode("<Trans>" + getXMLTag
									+ "</Trans>"), "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// The returned string has the fixed reply-envelope prefix removed by a literal
			// replace. The payload is only isolated when the server's envelope text, including its
			// attribute order, matches these strings exactly.
			getWebServiceString = HttpConnectUtils.HttpConnectAddSoap(
					getWebServiceString).replace(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://merchant-service.example/\"><ChiefPosServiceResult>",
					"");
			getWebServiceString = getWebServiceString
					.replace(
							"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
							"");
			// The reply is unpacked in the reverse order of the request: URL-decode first, then
			// 3DES-decrypt.
			getWebServiceString = URLDecoder.decode(getWebServiceString,
					"utf-8");
			// 解密下行電文
			getWebServiceString = TripleDESUtils.decode(getWebServiceString);
			// 解析下行電文
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(getWebServiceString);
			NodeList responnseResult = doc.getElementsByTagName("TransXML");

			// With several TransXML elements, each one overwrites responseCode and errorMsg, so
			// the last one wins. With none, responseCode stays null, and onPostExecute turns that
			// into "96".
			for (int p = 0; p < responnseResult.getLength(); p++) {
				Element member = (Element) responnseResult.item(p);
				responseCode = parser.getValue(member, "T3900");
				errorMsg = parser.getValue(member, "T3920");
				// A missing or empty T3900 becomes "96", which onPostExecute reports as a failure.
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}

				// 取得開通碼
				String certificationCode = parser.getValue(member, "T0221");
				Log.d("###", "T0221 = " + certificationCode);
				// Only a non-empty T0221 replaces the stored certification code; an empty one
				// keeps the previous value.
				if (certificationCode != null && !certificationCode.equals("")) {
					MemberInfoData.certificationCode = certificationCode;
					// 存至 SharePref
					SharePreferencesUtility.setMemberCertificationCode(
							mContext, SharedFunctions.mMemberCertificationCode,
							certificationCode);
				}
			}
			mResponseParsed = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public String doInBackground(String... params) {
		// Results travel through fields and broadcasts, so the result passed to onPostExecute is
		// always null.
		GetCertificationCodeForRequestPasswordConnect(mContext, phoneNumber);
		return null;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!mResponseParsed) return;
		// Only "00" counts as success. A reply of "05", for example, broadcasts a failure carrying
		// "05" and the fixed timeout message; the T3920 text in errorMsg is not sent.
		if (responseCode == null || responseCode.equals("")
				|| !responseCode.equals("00")) {
			// 異常
			if (responseCode == null) {
				responseCode = "96";
			} else if (responseCode.equals("")) {
				responseCode = "96";
			}

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "網路連線逾時，請重新申請開通碼");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		} else {
			// 開通成功
			Intent intent = new Intent();
			// The success broadcast carries only the response code. Receivers must read the code
			// itself from MemberInfoData or preferences.
			intent.setAction("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD");
			intent.putExtra("ApiResponseCode", responseCode);
			if (mContext == null) {
				return;
			}
			mContext.sendBroadcast(intent);
		}
	}
}
