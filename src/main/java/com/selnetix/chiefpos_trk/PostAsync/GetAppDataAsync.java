/*
 * Fetches the app's server-side settings in the background and copies them into shared static
 * holders. The task builds a transaction of tagged fields. It TripleDES-encrypts and URL-encodes
 * that transaction into a SOAP envelope, then reverses these steps on the reply and parses it as
 * XML. When T3900 is "00", each T5595 entry updates a field of AppData or LuckyGameItem, chosen by
 * its T559502 name. Any other result, or any exception, is broadcast as API_RESPONSE_CODE_FAILED
 * with a code and a message, and loadThenOnUiThread runs a UI callback only after a "00" result.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetAppDataAsync extends AsyncTask<String, Void, String>{
	/**
	 * Holds the last non-empty T3920 text from a failed TransXML element and goes out in the
	 * failure broadcast. It stays "" when the server sends no message, and this task never resets
	 * it.
	 */
	public String errorMsg = "";
	public Context mContext;
	/**
	 * Chooses what doInBackground returns: the T558899 version string when true, otherwise the
	 * response code.
	 */
	public Boolean getVersionOrNot;

	public GetAppDataAsync(Context context, boolean getVersion){
		this.mContext = context;
		this.getVersionOrNot = getVersion;

	}

	/**
	 * Returns one of these: the server code ("00" on success), the version string when getVersion
	 * is set, or a local negative code. The local codes are -10 for client protocol errors, -11
	 * for timeouts, -4 for other IO errors, -2 for null dereferences and -1 for anything else. The
	 * mContext parameter shadows the field of the same name.
	 */
	private String getAppDataConnect(Context mContext, boolean getVersion){

		try{
			String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

			// Only turns a null card number into ""; an empty 0200 tag is still sent.
			if (cardNumber == null || cardNumber.equals("")){
				cardNumber = "";
			}

			// The tagged fields are joined as plain text here and only wrapped in a Trans element
			// when they are encrypted below.
			String trans_R0100 = "";
			trans_R0100 += ConnectData.xmlTag("0100", "0300");
			trans_R0100 += ConnectData.xmlTag("0200", cardNumber);
			trans_R0100 += ConnectData.xmlTag("0300", "920171");
			trans_R0100 += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			trans_R0100 += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			trans_R0100 += ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
			trans_R0100 += ConnectData.xmlTag("4200", ConnectData.getShowMerchantID(mContext)); 
			trans_R0100 += ConnectData.xmlTag("5509", "A"); // 客戶端作業系統代號 : A：Android

			// The transaction is encrypted first and then URL-encoded as UTF-8, and only the
			// result is placed inside receiveData.
			String reslut = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"+
					URLEncoder.encode(TripleDESUtils.encode("<Trans>" + trans_R0100 + "</Trans>"), "utf-8")+
					"</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

			// The envelope is removed by exact text match. If the reply differs in attribute order
			// or spacing, the wrapper stays in reslut and goes on, unstripped, into URL-decoding
			// and decryption.
			reslut = reslut.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			reslut = reslut.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			// Undoes the request encoding in reverse order: URL-decode first, then decrypt.
			String decodeString = URLDecoder.decode(reslut, "utf-8");
			decodeString = TripleDESUtils.decode(decodeString);

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(decodeString);
			NodeList trans_info = doc.getElementsByTagName("TransXML");

			// Starts as "96", so a reply with no TransXML element at all still counts as a failure
			// and is broadcast with an empty message.
			String ResponseCode = "96";
			String Verstion = "";

			// Every TransXML element overwrites ResponseCode, so the last element decides the
			// final result.
			for (int i=0; i<trans_info.getLength(); i++){

				Element e = (Element) trans_info.item(i);

				ResponseCode = parser.getValue(e, "T3900");

				if (ResponseCode != null && ResponseCode.equals("00")){

					// The loop runs once for each T5588 element in the whole document and reads
					// the a-th T558899 under e. Each pass overwrites Verstion, so the value at the
					// last index is the one kept.
					NodeList AppVersionList = doc.getElementsByTagName("T5588");

					if (AppVersionList.getLength() > 0) {

						for (int a = 0; a < AppVersionList.getLength(); a++){

							String xmltag = "T558899";
							String ret = parser.getChildValue(e, xmltag, a);
							Verstion = ret;

						}
					}

					// T5595 entries are looked up across the whole document, not only under e.
					// With several successful TransXML elements, the same settings are applied
					// once per element.
					NodeList appList = doc.getElementsByTagName("T5595");

					if (appList.getLength() > 0){

						for (int j=0; j<appList.getLength(); j++){

							Element ChildNode = (Element) appList.item(j);
							String Name = parser.getValue(ChildNode, "T559502");
							if (Name == null)
								Name = "";

							// Picks the target field by entry name. Names that match no branch are
							// skipped and change nothing.
							if (Name.equals("APP01")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								// A missing or empty APP01 sets 0 and moves to the next entry. A
								// value such as "5" becomes 5*60*1000 = 300000. A non-numeric
								// value throws NumberFormatException, which reaches the generic
								// catch and returns "-1".
								if (value == null || value.equals("")){
									AppData.app01 = 0;
									continue;
								}

								// 分鐘轉毫秒
								AppData.app01 = Integer.parseInt(value) * 60 * 1000;
							}
							else if (Name.equals("APP02")){

								String xmltag503 = "T559503";
								String value503 = parser.getValue(ChildNode, xmltag503);

								String xmltag504 = "T559504";
								String value504 = parser.getValue(ChildNode, xmltag504);

								String xmltag505 = "T559505";
								String value505 = parser.getValue(ChildNode, xmltag505);

								// Defaulting to "0" keeps Integer.valueOf from receiving null. A
								// non-numeric value still throws and ends in the "-1" catch.
								if (value503 == null)
									value503 = "0";
								if (value504 == null)
									value504 = "0";
								if (value505 == null)
									value505 = "0";

								LuckyGameItem.setTotalPlayCount(Integer.valueOf(value503));
								LuckyGameItem.setStartDate(Integer.valueOf(value504));
								LuckyGameItem.setEndDate(Integer.valueOf(value505));

							}
							else if (Name.equals("APP03")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								// Text settings fall back to "" so that this path never stores
								// null in AppData.
								if (value == null)
									value = "";

								AppData.app03 = value;

							}
							else if (Name.equals("APP04")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app04 = value;

							}
							else if (Name.equals("APP05")){

								String xmltag = "T559503";

								// Builds a fresh list that replaces the previous app05 outright,
								// skipping null and empty values. The loop bound is the number of
								// T559503 elements in the whole document, while each read takes
								// the k-th T559503 under this entry. APP33 and APP35 below follow
								// the same pattern.
								NodeList CategoryList = doc.getElementsByTagName(xmltag);

								ArrayList<String> mCategoryList = new ArrayList<String>();

								if (CategoryList.getLength() > 0){

									for (int k=0; k<CategoryList.getLength(); k++){

										String Category = parser.getChildValue(ChildNode, xmltag, k);

										if (Category != null && !Category.equals(""))
							                mCategoryList.add(Category);

									}

								}

								AppData.app05 = mCategoryList;

							}
							else if (Name.equals("APP33")){

								String xmltag = "T559503";

								// Same collection as APP05, stored in app33.
								NodeList CategoryList = doc.getElementsByTagName(xmltag);

								ArrayList<String> mCategoryList = new ArrayList<String>();

								if (CategoryList.getLength() > 0){

									for (int k=0; k<CategoryList.getLength(); k++){

										String Category = parser.getChildValue(ChildNode, xmltag, k);

										if (Category != null && !Category.equals(""))
											mCategoryList.add(Category);

									}

								}

								AppData.app33 = mCategoryList;

							}
							else if (Name.equals("APP06")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app06 = value;

							}
							else if (Name.equals("APP07")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app07 = value;

							}
							else if (Name.equals("APP08")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app08 = value;

							}
							else if (Name.equals("APP09")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app09 = value;

							}
							else if (Name.equals("APP10")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app10 = value;

							}
							else if (Name.equals("APP11")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app11 = value;

							}
							else if (Name.equals("APP15")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app15 = value;

							}
							else if (Name.equals("APP34")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								// An empty APP34 skips to the next entry and keeps the earlier
								// app34.
								if (value == null || value.equals(""))
									continue;

								// Converts seconds to milliseconds, so "30" becomes 30000. A
								// result of zero or less leaves app34 unchanged.
								int web_view_default_time = Integer.parseInt(value) * 1000;

								if (web_view_default_time > 0)
									AppData.app34 = Integer.parseInt(value) * 1000;

							}
							else if (Name.equals("APP35")) {

								String xmltag = "T559503";

								// Same collection as APP05, stored in app35.
								NodeList CategoryList = doc.getElementsByTagName(xmltag);

								ArrayList<String> mCategoryList = new ArrayList<String>();

								if (CategoryList.getLength() > 0) {

									for (int k = 0; k < CategoryList.getLength(); k++) {

										String Category = parser.getChildValue(ChildNode, xmltag, k);

										if (Category != null && !Category.equals(""))
											mCategoryList.add(Category);

									}

								}

								AppData.app35 = mCategoryList;

							}
							else if (Name.equals("APP36")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								// Reset before reading, so missing, empty or non-positive values
								// all end up as 0. This differs from APP34, which keeps its old
								// value. "120" is stored as 120 with no unit conversion.
								AppData.app36 = 0;

								if (value == null || value.equals(""))
									continue;

								int QRCodeTime = Integer.parseInt(value);

								if (QRCodeTime > 0)
									AppData.app36 = QRCodeTime;

							}
							else if (Name.equals("APP37")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app37 = value;

							}
							else if (Name.equals("APP38")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app38 = value;

							}
							else if (Name.equals("APP39")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app39 = value;

							}
							else if (Name.equals("APP40")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app40 = value;

							}
							else if (Name.equals("APP41")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app41 = value;

							}
							else if (Name.equals("APP42")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app42 = value;

							}
							else if (Name.equals("APP43")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app43 = value;

							}
							else if (Name.equals("APP44")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app44 = value;

							}
							else if (Name.equals("APP45")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app45 = value;

							}
							else if (Name.equals("APP46")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app46 = value;

							}
							else if (Name.equals("APP47")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app47 = value;

							}
							else if (Name.equals("APP48")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app48 = value;

							}
							else if (Name.equals("APP49")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app49 = value;

							}
							else if (Name.equals("APP50")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app50 = value;

							}
							else if (Name.equals("APP51")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app51 = value;

							}
							else if (Name.equals("APP52")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app52 = value;

							}
							else if (Name.equals("APP53")){

								String xmltag = "T559503";
								String value = parser.getValue(ChildNode, xmltag);

								if (value == null)
									value = "";

								AppData.app53 = value;

							}


						}
					}

				}
				else{
					// A non-"00" element with no code counts as "96". Its T3920 message replaces
					// errorMsg only when it is non-empty, so an earlier message survives
					// otherwise.
					if (ResponseCode == null || ResponseCode.equals(""))
						ResponseCode = "96";

					String xmltag = "T3920";
					String ret = parser.getValue(e, xmltag);
					if (ret != null && !ret.equals(""))
						errorMsg = ret;

				}

			}

			// After the broadcast, execution still falls through to the getVersion check. A
			// version request therefore returns Verstion, normally "", instead of the failure
			// code.
			if (!ResponseCode.equals("00")) {

				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");

				intent.putExtra("ApiResponseCode", ResponseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context nothing is broadcast, and "96" is returned no matter what code
				// the server sent.
				if (mContext == null)
					return "96";
				mContext.sendBroadcast(intent);

			}

			if (getVersion){

				// Only maps null to "", so the caller never receives null here.
				if (Verstion == null || Verstion.equals(""))
					Verstion = "";

				return Verstion;

			}


			return ResponseCode;

		}
		catch (ClientProtocolException e) {

			// Each catch sends the same failure broadcast, with its own code shown in parentheses
			// in the message. It returns that code even when no context is available to broadcast.
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null)
				return "-10";
			mContext.sendBroadcast(intent);
			return "-10";
		}
		catch (SocketTimeoutException e) {

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null)
				return "-11";
			mContext.sendBroadcast(intent);
			return "-11";
		}
		catch (IOException e) {

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null)
				return "-4";
			mContext.sendBroadcast(intent);
			return "-4";
		}
		catch(NullPointerException e){
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null)
				return "-2";
			mContext.sendBroadcast(intent);
			return "-2";
		}
		catch (Exception e) {
			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (mContext == null)
				return "-1";
			mContext.sendBroadcast(intent);
			return "-1";
		}

	}


	@Override
	public String doInBackground(String... params) {

		// Runs on the AsyncTask worker thread. The params are ignored; the values given to the
		// constructor are used instead.
		return getAppDataConnect(mContext, getVersionOrNot);
	}

	/**
	 * Fetches the app data without holding the UI thread: a worker thread waits for the answer,
	 * and onLoaded runs on the activity's UI thread when it is "00". A failed wait is only printed.
	 */
	public static void loadThenOnUiThread(Context context, final Activity activity, final Runnable onLoaded) {
		// Passing false makes the task's result the response code that is checked below.
		final GetAppDataAsync task = new GetAppDataAsync(context, false);
		task.execute();
		// task.get() blocks until the task finishes, so the wait happens on this extra thread
		// rather than on the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Writing "00".equals tolerates a null result. On failure onLoaded is not run,
					// and the failure has already been broadcast by the task itself.
					if ("00".equals(task.get()) && activity != null)
						activity.runOnUiThread(onLoaded);
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
