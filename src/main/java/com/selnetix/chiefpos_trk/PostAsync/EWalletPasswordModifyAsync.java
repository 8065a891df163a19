/*
 * Changes the e-wallet password through the same POS SOAP service on a background thread.
 * doInBackground hands the stored login details and the old and new passwords to
 * checkEWalletPasswordSettingConnect, which builds the tagged body, encrypts and URL-encodes it
 * into a SOAP envelope, posts it, and then unwraps, decodes and decrypts the reply. The T3900 code
 * and T3920 message from the TransXML elements are kept in errorCode and errorMsg, broadcast under
 * GET_EWALLET_PASSWORD_ERROR_CODE whatever their value, and the code is returned. Exceptions
 * instead broadcast API_RESPONSE_CODE_FAILED with a negative code and return null.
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

public class EWalletPasswordModifyAsync extends AsyncTask<String, Void, String> {
	public Context mContext;

	public String loginID;
	public String logonPassword;

	public String ewalletOldPassword;
	public String ewalletNewPassword;

	/**
	 * Public and set during the background work: it holds T3900 of the last TransXML element, or
	 * "96" when that value is null or empty.
	 */
	public String errorCode;
	public String errorMsg = "";

	public EWalletPasswordModifyAsync(Context context, String loginID, String logonPassword, String ewalletOldPassword, String ewalletNewPassword) {
		mContext = context;
		this.loginID = loginID;
		this.logonPassword = logonPassword;
		this.ewalletOldPassword = ewalletOldPassword;
		this.ewalletNewPassword = ewalletNewPassword;
	}

	@Override
	public String doInBackground(String... arg0) {
		return checkEWalletPasswordSettingConnect(mContext, loginID, logonPassword, ewalletOldPassword, ewalletNewPassword);
	}

	/**
	 * @return 回應代碼，發生錯誤時為null
	 */
	private String checkEWalletPasswordSettingConnect(Context context, String loginID, String logonPassword, String ewalletOldPass, String ewalletNewPass) {
		String XMLData = "";
		try {			
			SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

			String body = "";
			body = body + ConnectData.xmlTag("0100", "0300");
			body = body + ConnectData.xmlTag("0230", "M");
			body = body + ConnectData.xmlTag("0231", loginID);
			body = body + ConnectData.xmlTag("0232", logonPassword);
			// The new password goes in tag 0248 and the old one in 02C7; swapping the two
			// arguments would send them reversed.
			body = body + ConnectData.xmlTag("0248", ewalletNewPass);
			body = body + ConnectData.xmlTag("02C7", ewalletOldPass);
			body = body + ConnectData.xmlTag("0300", "390001");
			body = body + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			body = body + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			body = body + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			body = body + ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
			body = body + ConnectData.xmlTag("5509", "A");

			// Same order as the request pipeline above: wrap in <Trans>, encrypt, then URL-encode,
			// so the reply can be undone in reverse.
			body = TripleDESUtils.encode("<Trans>" + body + "</Trans>");
			body = URLEncoder.encode(body, "utf-8");

			body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Body>"
					+ "<ChiefPosService xmlns=\"http://pos-service.example/\">" + "<receiveData>" + body + "</receiveData>" + "</ChiefPosService>" + "</soap:Body>" + "</soap:Envelope>";

			String postReturn = HttpConnectUtils.HttpConnectAddSoap(body);

			// Only an exact match of these envelope literals is stripped; any other envelope text
			// is left in place before decoding.
			postReturn = postReturn.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			postReturn = postReturn.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			postReturn = URLDecoder.decode(postReturn, "utf-8");

			postReturn = TripleDESUtils.decode(postReturn);

			XMLData = postReturn;
			XMLParser xmlParser = new XMLParser();
			Document doc = xmlParser.getDomElement(XMLData);
			NodeList nl = doc.getElementsByTagName("TransXML");
			// Each TransXML element overwrites errorCode, while errorMsg is replaced only by
			// non-empty T3920 text.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				errorCode = xmlParser.getValue(e, "T3900");
				String Error = xmlParser.getValue(e, "T3920");
				if (Error != null && !Error.equals("")) {
					errorMsg = Error;
				}
				if (errorCode.equals("00")) // 成功時不需額外處理
				{
				}
			}

			// Both branches broadcast the same action with the same extras. The else branch first
			// substitutes "96" for a null or empty code, so receivers and the return value always
			// see a non-empty code.
			if (errorCode != null && !errorCode.equals("")) {
				Intent in = new Intent();
				in.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
				in.putExtra("ApiResponseErrorMsg", errorMsg);
				in.putExtra("ApiResponseCode", errorCode);
				// A missing context returns null even though the server replied, so from the
				// return value alone this looks the same as an exception.
				if (context == null) {
					return null;
				}
				context.sendBroadcast(in);
			} else {
				errorCode = "96";
				Intent in = new Intent();
				in.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
				in.putExtra("ApiResponseErrorMsg", errorMsg);
				in.putExtra("ApiResponseCode", errorCode);
				if (context == null) {
					return null;
				}
				context.sendBroadcast(in);
			}

			// Returns the server's code as given, including values other than "00"; callers
			// compare it themselves.
			return errorCode;
		// 網路錯誤時回傳錯誤代號
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-10");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();

			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-11");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();

			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-2");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (IOException e) {
			e.printStackTrace();

			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-4");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (Exception e) {
			e.printStackTrace();

			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-1");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		}
	}
}
