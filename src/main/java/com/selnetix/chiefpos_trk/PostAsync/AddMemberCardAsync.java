/*
 * Registers a member card on a background thread and reports the result by broadcast. The
 * constructor stores the form fields, and doInBackground passes them to addMemberCardConnect. That
 * method builds a tagged XML request, sends it in a SOAP envelope (Triple-DES encoded, then
 * URL-encoded), and parses the TransXML reply into responseCode and errorMsg. On the UI thread,
 * onPostExecute broadcasts API_RESPONSE_CODE_SUCCESS for code "00" and API_RESPONSE_CODE_FAILED
 * otherwise. When an exception is caught, the catch block broadcasts the failure itself and sets
 * failureSent, so onPostExecute stays silent and exactly one broadcast goes out.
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
import com.selnetix.chiefpos_trk.InfoItem.ChildDataItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddMemberCardAsync extends AsyncTask<String, Void, Void>{
	public Context mContext = null;

	public String IDNumber = "";
	public String phoneNumber = "";
	public String birthday = "";
	public String certificationCode = "";
	public String memberName = "";
	public String gender = "";
	public String email = "";
	public String address = "";
	public String recommendPhone = "";
	public String zipCode = "";
	public String subscription = "";
	public String newPassword = "";
	/**
	 * Must be non-null, since addMemberCardConnect calls size() on it; an empty list adds no 0257
	 * tags.
	 */
	public ArrayList<String> playPrefer;
	/**
	 * Must be non-null for the same reason; each entry becomes one 0298 block.
	 */
	public ArrayList<ChildDataItem> ChildDataArray;
	public String merchantID = "";
	public String oldCardNbr = "";
	
	public String errorMsg = "";
	/**
	 * Stays null when the reply has no TransXML node; onPostExecute then broadcasts a failure
	 * whose ApiResponseCode extra is null.
	 */
	public String responseCode;
	/**
	 * Written by a catch block on the background thread and read in onPostExecute, which runs
	 * after doInBackground returns.
	 */
	private boolean failureSent = false;
	

	public AddMemberCardAsync(Context context, String IDNumberIn,
			String phoneNumberIn, String birthdayIn,
			String certificationCodeIn, String memberNameIn, String genderIn,
			String emailIn, String addressIn, String recommendPhoneIn,
			String zipCodeIn, String subscriptionIn, String newPasswordIn,
			ArrayList<String> playPreferIn,
			ArrayList<ChildDataItem> ChildDataArrayIn,
			String merchantIDIn, String oldCardNbrIn) {
		super();
		this.mContext = context;
		IDNumber = IDNumberIn;
		phoneNumber = phoneNumberIn;
		birthday = birthdayIn;
		certificationCode = certificationCodeIn;
		memberName = memberNameIn;
		gender = genderIn;
		email = emailIn;
		address = addressIn;
		recommendPhone = recommendPhoneIn;
		zipCode = zipCodeIn;
		subscription = subscriptionIn;
		newPassword = newPasswordIn;
		playPrefer = playPreferIn;
		ChildDataArray = ChildDataArrayIn;
		merchantID = merchantIDIn;
		oldCardNbr = oldCardNbrIn;
	}
	

	@Override
	public Void doInBackground(String... params) {
		// The varargs params are ignored; all input comes from the fields set by the constructor.
		addMemberCardConnect(mContext, IDNumber, phoneNumber, birthday, certificationCode, memberName, gender, 
				email, address, recommendPhone, zipCode, subscription, newPassword, playPrefer, ChildDataArray, merchantID, oldCardNbr);
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		// A catch block has already broadcast a failure with its own negative code, so sending
		// again would report the same run twice.
		if (failureSent) return;
		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", responseCode);
		// Calling equals on the literal keeps a null responseCode from throwing; null simply takes
		// the failure branch.
		if ("00".equals(responseCode)) {
			intent.setAction("API_RESPONSE_CODE_SUCCESS");
		} else {
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
		}
		// Without a context the intent is built but never sent, so listeners get no result.
		if (mContext == null) {
			return;
		}
		mContext.sendBroadcast(intent);
	}
	

	
	private void addMemberCardConnect(Context context, String IDNumberIn,
			String phoneNumberIn, String birthdayIn, String certificationCodeIn,
			String memberNameIn, String genderIn,
			String emailIn, String addressIn, String recommendPhoneIn,
			String zipCodeIn, String subscriptionIn, String newPasswordIn,
			ArrayList<String> playPrefer,
			ArrayList<ChildDataItem> ChildDataArrayIn,
			String merchantIDIn, String oldCardNbrIn) {
		try {
			String requestXml;
			String responseXmlNew = "";
			
			// The stored registration ID is sent later as tag 0279.
			String regID = SharePreferencesUtility.getGcmRegisterid(context,
					SharedFunctions.mGcmRegisterid);
			
			//卡部參數
			String playPreferXml = "";
			// Each preference becomes its own 0257 tag, in list order; for example ["a","b"] gives
			// xmlTag("0257","a") followed by xmlTag("0257","b").
			for (int i = 0; i < playPrefer.size(); i++) {
				playPreferXml = playPreferXml
						+ ConnectData.xmlTag("0257", playPrefer.get(i));
			}
			
			//子卡部參數
			String ChildDataXml = "";
			for (int j = 0; j < ChildDataArrayIn.size(); j++) {
				// For each child, the 029802 and 029803 values are joined first, then wrapped with
				// 029806 inside one 0298 tag.
				String requestXml3 = ConnectData.xmlTag("029802", ChildDataArrayIn.get(j).getT029802())
						+ ConnectData.xmlTag("029803", ChildDataArrayIn.get(j).getT029803());
			
				ChildDataXml = ChildDataXml 
						+ ConnectData.xmlTag("0298",
								requestXml3 
								+ ConnectData.xmlTag("029806", ChildDataArrayIn.get(j).getT029806()));
			}
			
			//終端設備資訊
			String trsXml = ConnectData.xmlTag("0100", "0300")
					+ ConnectData.xmlTag("0200", oldCardNbrIn)
					+ ConnectData.xmlTag("0202", IDNumberIn)			//會員身分證字號
					+ ConnectData.xmlTag("0203", phoneNumberIn)			//會員手機號碼
					+ ConnectData.xmlTag("0204", birthdayIn)			//生日
					+ ConnectData.xmlTag("0221", certificationCodeIn)	//驗證碼
					+ ConnectData.xmlTag("0230", "B") //會員通路別
					+ ConnectData.xmlTag("0232", newPasswordIn)
					+ ConnectData.xmlTag("0233", memberNameIn)			//會員姓名
					+ ConnectData.xmlTag("0234", genderIn)				//會員生理性別
					+ ConnectData.xmlTag("0237", emailIn)				//會員電子郵件
					+ ConnectData.xmlTag("0239", addressIn)			//地址
					+ ConnectData.xmlTag("0243", recommendPhoneIn)		//推薦者手機號碼
					+ ConnectData.xmlTag("0247", zipCodeIn)			//會員郵號
					+ playPreferXml
					+ ConnectData.xmlTag("0259", subscriptionIn) //勾選電子報
					+ ConnectData.xmlTag("0279", regID)

					//連線資訊
					+ ConnectData.xmlTag("0300", "390001")
					+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) 
					+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
					+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))
					+ ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context))
					+ ConnectData.xmlTag("5509", "A")
					+
					
					//子卡部參數
					ChildDataXml;
			
			// The request is a flat run of tags: fixed constants 0100, 0230, 0300 and 5509, the
			// member fields, the preference tags before 0259, device time, date, UDID and merchant
			// ID, and the child blocks last.
			requestXml = trsXml;
								
			// The request is wrapped in Trans, Triple-DES encoded and URL-encoded into
			// receiveData. The reply's SOAP prefix and suffix are removed by exact text replace,
			// so the reply must match that envelope text exactly, attribute order included. What
			// remains is URL-decoded, then Triple-DES decoded.
			responseXmlNew = TripleDESUtils.decode(URLDecoder.decode(HttpConnectUtils
					.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
							+ URLEncoder.encode(TripleDESUtils.encode("<Trans>" + requestXml + "</Trans>"), "utf-8")
							+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),
					"utf-8"));
	             
			XMLParser parser = new XMLParser();
			NodeList nodes = parser.getDomElement(responseXmlNew).getElementsByTagName("TransXML");
	             
			// When there are several TransXML nodes, each one overwrites responseCode, so the last
			// node decides the result.
			for(int i=0;i < nodes.getLength();i++) {
				Element e = (Element) nodes.item(i);
				String status3900 = parser.getValue(e, "T3900");
				String status3920 = parser.getValue(e, "T3920");
				
				// errorMsg changes only when T3920 is non-empty, so a reply without a message
				// keeps the previous value, initially empty.
				if (status3920 != null && !status3920.equals("")) {
					errorMsg = status3920;
				}
				
				if (status3900 != null && !status3900.equals("")) {
					responseCode = status3900;
				} else {
					// A missing or empty T3900 becomes "96", which onPostExecute reports as a
					// failure.
					responseCode = "96";
				}
				
				
				//紀錄會員資訊
				SharePreferencesUtility.setMemberIdNumber(context, SharedFunctions.mMemberIdNumber, IDNumberIn); 
				// With the line above, the ID number and recommender phone are saved for every
				// TransXML node, whatever the response code.
				SharePreferencesUtility.setMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone, recommendPhoneIn); 
				
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are IOException subclasses, so
			// they must be caught before IOException. Each branch sets failureSent, then
			// broadcasts a fixed negative code: -10 here, -11 for timeout, -2 for null access, -4
			// for other I/O, -1 for anything else.
			e.printStackTrace();
			failureSent = true;
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra(
					"ApiResponseErrorMsg",
					"" + "(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			// failureSent is already true, so with no context this failure is neither broadcast
			// here nor by onPostExecute.
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			failureSent = true;
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra(
					"ApiResponseErrorMsg",
					"" + "(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			// This also covers null preference or child lists and a null reply reaching replace or
			// the parser.
			e.printStackTrace();
			failureSent = true;
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra(
					"ApiResponseErrorMsg",
					"" + "(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			failureSent = true;
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra(
					"ApiResponseErrorMsg",
					"" + "(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			failureSent = true;
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra(
					"ApiResponseErrorMsg",
					"" + "(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		}
	}
}
