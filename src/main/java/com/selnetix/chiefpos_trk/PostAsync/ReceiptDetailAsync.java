/*
 * Fetches receipt details for a card and a chosen period on a background thread, using the same
 * request and reply steps as ParkingCarInfoAsync. Tagged fields are TripleDES-encrypted,
 * URL-encoded, wrapped in SOAP and sent; the reply is stripped, URL-decoded, decrypted and parsed.
 * Each T5542 entry in a "00" reply becomes one ReceiptDetailItem, including two lists of repeated
 * values. The public errorCode and errorMsg fields keep the final status and message. A status
 * other than "00", or any exception, is announced through an API_RESPONSE_CODE_FAILED broadcast.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.ReceiptDetailItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReceiptDetailAsync extends
		AsyncTask<String, Void, ArrayList<ReceiptDetailItem>> {

	public Context mContext;
	public String cardNumber;
	public String logonPassword;
	/**
	 * Holds the last TransXML element's T3900 value, replaced by "96" when that value is null or
	 * empty.
	 */
	public String errorCode;
	/**
	 * Sent unchanged under tag 1304; it is not validated here.
	 */
	public String chosenPeriod;
	/**
	 * Only replaced by a non-empty T3920 value and starts as "", so it is never null.
	 */
	public String errorMsg = "";

	public ReceiptDetailAsync(Context context, String cardNumber, String logonPassword, String chosenPeriod) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.chosenPeriod = chosenPeriod;
	}

	@Override
	public ArrayList<ReceiptDetailItem> doInBackground(String... params) {
		return currentReceiptDetailConnect(mContext, cardNumber, logonPassword,
				chosenPeriod);
	}


	private ArrayList<ReceiptDetailItem> currentReceiptDetailConnect(
			Context context, String cardNumber, String logonPassword, String chosenPeriod) {
		try {
			// ConnectData的方法為讀取相關資訊的參數，因此底下就不個別註解，都是代表T標籤的意思

			String msgType = ConnectData.xmlTag("0100", "0100");
			String clientID = ConnectData.xmlTag("0200", cardNumber);
			String password = ConnectData.xmlTag("0232", logonPassword);
			// Differs from the parking request in its fixed type 217100, the extra 1304 period tag
			// and the member merchant ID in place of the show merchant ID.
			String typeID = ConnectData.xmlTag("0300", "217100");
			String clientTime = ConnectData.xmlTag("1200",
					ConnectData.getCurrentTimeString());
			String currentDate = ConnectData.xmlTag("1300",
					ConnectData.getCurrentDateString());
			String period = ConnectData.xmlTag("1304",
					chosenPeriod);
			String UDID = ConnectData.xmlTag("4100",
					ConnectData.getUDID(context));
			String merchantID = ConnectData.xmlTag("4200",
					ConnectData.getMemberMerchantID(context));
			String pnType = ConnectData.xmlTag("5509", "A");

			// Joined in this fixed order, with the period tag placed between the date and the
			// device ID.
			String wholeData = msgType + clientID + password + typeID + clientTime
					+ currentDate + period + UDID + merchantID + pnType;

			// Encrypt first, then URL-encode so the ciphertext fits as text in <receiveData>; the
			// reply is undone in the reverse order.
			String key = TripleDESUtils.encode("<Trans>" + wholeData + "</Trans>");
			// URL-encode the encrypted request and wrap it in the SOAP envelope
			key = URLEncoder.encode(key, "utf-8");
			key = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payservice.example/\"><receiveData>"
					+ key + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String res = HttpConnectUtils.HttpConnectAddSoap(key);
			// Remove not required tag this part for the result
			res = res.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
			// The envelope is removed by literal text match; any difference in attribute order or
			// spacing leaves it in place for the decode steps.
			res = res.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// for decode the data which was encripted using TripleDES method
			String receiveData = TripleDESUtils.decode(URLDecoder.decode(res, "utf-8"));

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(receiveData); // getting DOM
			// element
			NodeList nl = doc.getElementsByTagName("TransXML");
			// Starts empty, so a "00" reply without T5542 entries gives an empty list, not null.
			ArrayList<ReceiptDetailItem> result = new ArrayList<ReceiptDetailItem>();

			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// get each value to item

				errorCode = parser.getValue(e, "T3900");

				if (errorCode != null) {
					if (errorCode.equals("00")) {
						// The item count is taken from all T5542 elements in the document, while
						// scalar field values are read from the current element e at index j.
						NodeList detailNl = doc.getElementsByTagName("T5542");
						if (detailNl.getLength() > 0) {
							for (int j = 0; j < detailNl.getLength(); j++) {

								ReceiptDetailItem item = new ReceiptDetailItem();
								// Values are read by tag name at index j; T554206 is not read.
								String t554201 = parser.getChildValue(e, "T554201",
										j);
								String t554202 = parser.getChildValue(e, "T554202",
										j);
								String t554203 = parser.getChildValue(e, "T554203",
										j);
								String t554204 = parser.getChildValue(e, "T554204",
										j);
								String t554205 = parser.getChildValue(e, "T554205",
										j);
								String t554207 = parser.getChildValue(e, "T554207",
										j);
								String t554208 = parser.getChildValue(e, "T554208",
										j);
								String t554209 = parser.getChildValue(e, "T554209",
										j);
								// int
								if (t554201 != null && (!t554201.equals(""))) {
									// T554201 is numeric: a non-empty value goes through
									// formatTheNumber, and a null or empty one becomes "0".
									t554201 = StringParser
											.formatTheNumber(t554201);
								} else {
									t554201 = "0";
								}
								item.setT554201(t554201);

								// These fields are text and go through checkStringNotNull rather
								// than getting a "0" default.
								t554202 = StringCheck
										.checkStringNotNull(t554202);
								t554203 = StringCheck
										.checkStringNotNull(t554203);
								t554204 = StringCheck
										.checkStringNotNull(t554204);
								t554205 = StringCheck
										.checkStringNotNull(t554205);
								t554207 = StringCheck
										.checkStringNotNull(t554207);
								t554208 = StringCheck
										.checkStringNotNull(t554208);
								t554209 = StringCheck
										.checkStringNotNull(t554209);
								item.setT554202(t554202);
								item.setT554203(t554203);
								item.setT554204(t554204);
								item.setT554205(t554205);
								item.setT554207(t554207);
								item.setT554208(t554208);
								item.setT554209(t554209);
								// int
								String t554210 = parser.getChildValue(e, "T554210",
										j);
								// T554210 is the other numeric field and is defaulted to "0" the
								// same way.
								if (t554210 != null && (!t554210.equals(""))) {
									t554210 = StringParser.formatTheNumber(t554210);
								} else {
									t554210 = "0";
								}
								item.setT554210(t554210);
								// Twelve more text fields are read the same way; T554215 and
								// T554216 are not read.
								String t554213 = parser.getChildValue(e, "T554213",j);
								String t554214 = parser.getChildValue(e, "T554214",j);
								String t554217 = parser.getChildValue(e, "T554217",j);
								String t554218 = parser.getChildValue(e, "T554218",j);
								String t554219 = parser.getChildValue(e, "T554219",j);
								String t554220 = parser.getChildValue(e, "T554220",j);
								String t554221 = parser.getChildValue(e, "T554221",j);
								String t554222 = parser.getChildValue(e, "T554222",j);
								String t554223 = parser.getChildValue(e, "T554223",j);
								String t554224 = parser.getChildValue(e, "T554224",j);
								String t554225 = parser.getChildValue(e, "T554225",j);
								String t554226 = parser.getChildValue(e, "T554226",j);

								t554213 = StringCheck.checkStringNotNull(t554213);
								t554214 = StringCheck.checkStringNotNull(t554214);
								t554217 = StringCheck.checkStringNotNull(t554217);
								t554218 = StringCheck.checkStringNotNull(t554218);
								t554219 = StringCheck.checkStringNotNull(t554219);
								t554220 = StringCheck.checkStringNotNull(t554220);
								t554221 = StringCheck.checkStringNotNull(t554221);
								t554222 = StringCheck.checkStringNotNull(t554222);
								t554223 = StringCheck.checkStringNotNull(t554223);
								t554224 = StringCheck.checkStringNotNull(t554224);
								t554225 = StringCheck.checkStringNotNull(t554225);
								t554226 = StringCheck.checkStringNotNull(t554226);

								item.setT554213(t554213);
								item.setT554214(t554214);
								item.setT554217(t554217);
								item.setT554218(t554218);
								item.setT554219(t554219);
								item.setT554220(t554220);
								item.setT554221(t554221);
								item.setT554222(t554222);
								item.setT554223(t554223);
								item.setT554224(t554224);
								item.setT554225(t554225);
								item.setT554226(t554226);

								// Unlike the scalar fields, the lists are read from the j-th T5542
								// element itself, so each item collects only its own repeated
								// values.
								Element detailE = (Element) detailNl.item(j);
								NodeList number = doc.getElementsByTagName("T554211");
								// k runs over the count of T554211 in the whole document, not
								// within detailE. For example, five in the document with two under
								// this entry gives k = 0 to 4, and only non-null, non-empty
								// results are kept. When the document has none, setT554211 is
								// never called.
								if (number.getLength() > 0) {
									ArrayList<String> list = new ArrayList<String>();
									for (int k = 0; k < number.getLength(); k++) {
										String value = parser.getChildValue(detailE,
												"T554211", k);
										if (value != null && !value.equals("")) {
											list.add(value);
										}
									}
									item.setT554211(list);
								}

								// Collects T554212 the same way, reusing the number variable.
								number = doc.getElementsByTagName("T554212");
								if (number.getLength() > 0) {
									ArrayList<String> list = new ArrayList<String>();
									for (int k = 0; k < number.getLength(); k++) {
										String value = parser.getChildValue(detailE,
												"T554212", k);
										if (value != null && !value.equals("")) {
											list.add(value);
										}
									}
									item.setT554212(list);
								}

								result.add(item);
							}
						}
					}
				}

				// Normalising a missing status to "96" for each element makes the check after the
				// loop treat it as a failure instead of throwing, provided at least one TransXML
				// element was present.
				if (errorCode == null || errorCode.equals("")) {
					errorCode = "96";
				}
				/**
				 * For broadcast every connect response error msg
				 */
				String tmp = parser.getValue(e, "T3920");
				if (tmp != null && !tmp.equals("")) {
					errorMsg = tmp;
				}

			}

			// With zero TransXML elements, errorCode is still null here; the resulting
			// NullPointerException is reported by the -2 handler.
			if (!errorCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", errorCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context nothing can be broadcast, and null is returned instead of the
				// list.
				if (context == null) {
					return null;
				}
				context.sendBroadcast(intent);

			}
			// Returned for "00" and, after the broadcast, for other codes as well; errorCode tells
			// the two apart.
			return result;

		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException extend IOException, so they must
			// be caught first. Each handler sends its own code (-10, -11, -4, -2, -1) with the
			// same message text ending in that code, then returns null.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (NullPointerException e) {
			// Covers a still-null errorCode at the check after the loop.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (Exception e) {
			// Any remaining exception is reported as -1.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		}
	}
}
