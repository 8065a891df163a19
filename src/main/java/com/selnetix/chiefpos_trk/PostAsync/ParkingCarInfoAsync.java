/*
 * Fetches parking records for a card on a background thread. It builds a tagged request from the
 * card number, password, clock, device and merchant values, encrypts it with TripleDESUtils and
 * sends it inside a SOAP envelope. The reply is then stripped, decrypted and parsed into
 * ParkingInfoItem objects. The public responseCode and errorMsg fields keep the last parsed status
 * and message, so callers can read them after the task finishes. Any status other than "00", and
 * any thrown exception, is announced as an API_RESPONSE_CODE_FAILED broadcast carrying
 * ApiResponseCode and ApiResponseErrorMsg extras.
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
import com.selnetix.chiefpos_trk.InfoItem.ParkingInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParkingCarInfoAsync extends
		AsyncTask<String, Void, ArrayList<ParkingInfoItem>> {
	/**
	 * Set from the T3900 value of each TransXML element, so after parsing it holds the last
	 * element's value; it stays null when the reply has no TransXML element.
	 */
	public String responseCode;
	/**
	 * Only ever replaced by a non-empty T3920 value and starts as "", so a failure broadcast never
	 * carries null from this field.
	 */
	public String errorMsg = "";
	public Context mContext;
	public String cardNumber;
	public String logonPassword;

	/**
	 * Only stores the request values; nothing is sent until the task is executed.
	 */
	public ParkingCarInfoAsync(Context context, String cardNumber, String logonPassword) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
	}

	@Override
	public ArrayList<ParkingInfoItem> doInBackground(String... params) {

		return parkingCarInfoConnect(mContext, cardNumber, logonPassword);
	}

	private ArrayList<ParkingInfoItem> parkingCarInfoConnect(Context context,
			String cardNumber, String logonPassword) {

		try {

			// Each xmlTag call wraps one value under a numbered tag; 0100 and 0300 carry fixed
			// values (0300 is 274100), the rest come from the arguments, the clock and the device
			// and merchant settings.
			String msgType = ConnectData.xmlTag("0100", "0100");
			String clientID = ConnectData.xmlTag("0200", cardNumber);
			String password = ConnectData.xmlTag("0232", logonPassword);
			String typeID = ConnectData.xmlTag("0300", "274100");
			String clientTime = ConnectData.xmlTag("1200",
					ConnectData.getCurrentTimeString());
			String currentDate = ConnectData.xmlTag("1300",
					ConnectData.getCurrentDateString());
			String UDID = ConnectData.xmlTag("4100",
					ConnectData.getUDID(context));
			String merchantID = ConnectData.xmlTag("4200",
					ConnectData.getShowMerchantID(context));
			String pnType = ConnectData.xmlTag("5509", "A");

			// Tags are joined in this fixed order and the whole string becomes the body of a
			// single <Trans> element.
			String wholeData = msgType + clientID + password + typeID + clientTime
					+ currentDate + UDID + merchantID + pnType;

			// Encrypt first, then URL-encode, so the ciphertext can sit as text inside
			// <receiveData>; the reply is undone in the reverse order further down.
			String key = TripleDESUtils.encode("<Trans>" + wholeData + "</Trans>");
			// URL-encode the encrypted request and wrap it in the SOAP envelope
			key = URLEncoder.encode(key, "utf-8");
			key = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payservice.example/\"><receiveData>"
					+ key + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String res = HttpConnectUtils.HttpConnectAddSoap(key);
			// Remove not required tag this part for the result
			res = res.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
			// Both replaces match the envelope text literally, so if the reply differs in
			// attribute order or spacing nothing is removed and the decode steps receive the
			// wrapper too.
			res = res.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// for decode the data which was encripted using TripleDES method
			String receiveData = TripleDESUtils.decode(URLDecoder.decode(res, "utf-8"));

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(receiveData); // getting DOM
			// element
			NodeList nl = doc.getElementsByTagName("TransXML");
			// Starts empty, so a "00" reply with no T4212 entries yields an empty list rather than
			// null.
			ArrayList<ParkingInfoItem> result = new ArrayList<ParkingInfoItem>();

			// Every TransXML element updates responseCode and errorMsg, but only elements whose
			// T3900 is "00" contribute items.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// get each value to item

				responseCode = parser.getValue(e, "T3900");

				if (responseCode != null) {
					if (responseCode.equals("00")) {
						// The item count comes from every T4212 in the whole document, while
						// values are read from the current element e at index j; three T4212
						// entries give j = 0, 1, 2 and three items.
						NodeList detailNl = doc.getElementsByTagName("T4212");
						if (detailNl.getLength() > 0) {
							for (int j = 0; j < detailNl.getLength(); j++) {

								ParkingInfoItem item = new ParkingInfoItem();
								String t421201 = parser.getChildValue(e, "T421201", j);
								String t421202 = parser.getChildValue(e, "T421202", j);
								String t421203 = parser.getChildValue(e, "T421203", j);
								String t421204 = parser.getChildValue(e, "T421204", j);
								t421201 = StringCheck.checkStringNotNull(t421201);
								t421202 = StringCheck.checkStringNotNull(t421202);
								t421203 = StringCheck.checkStringNotNull(t421203);
								t421204 = StringCheck.checkStringNotNull(t421204);
								item.setT421201(t421201);
								item.setT421202(t421202);
								item.setT421203(t421203);
								item.setT421204(t421204);
								// int
								String t554210 = parser.getChildValue(e, "T421205", j);
								// Numeric field: a null or empty value becomes "0", otherwise it
								// is passed through StringParser.formatTheNumber. The same pattern
								// is repeated for T421206, T421208, T421209 and T421210, all
								// reusing the t554210 variable.
								if (t554210 != null && (!t554210.equals(""))) {
									t554210 = StringParser.formatTheNumber(t554210);
								} else {
									t554210 = "0";
								}
								item.setT421205(t554210);
								t554210 = parser.getChildValue(e, "T421206", j);
								if (t554210 != null && (!t554210.equals(""))) {
									t554210 = StringParser.formatTheNumber(t554210);
								} else {
									t554210 = "0";
								}
								item.setT421206(t554210);

								t554210 = parser.getChildValue(e, "T421207", j);
								// T421207 is treated as text, so it goes through
								// checkStringNotNull instead of getting the "0" default.
								t554210 = StringCheck.checkStringNotNull(t554210);
								item.setT421207(t554210);
								// int
								t554210 = parser.getChildValue(e, "T421208", j);
								if (t554210 != null && (!t554210.equals(""))) {
									t554210 = StringParser.formatTheNumber(t554210);
								} else {
									t554210 = "0";
								}
								item.setT421208(t554210);
								// int
								t554210 = parser.getChildValue(e, "T421209", j);
								if (t554210 != null && (!t554210.equals(""))) {
									t554210 = StringParser.formatTheNumber(t554210);
								} else {
									t554210 = "0";
								}
								item.setT421209(t554210);
								// int
								t554210 = parser.getChildValue(e, "T421210", j);
								if (t554210 != null && (!t554210.equals(""))) {
									t554210 = StringParser.formatTheNumber(t554210);
								} else {
									t554210 = "0";
								}
								item.setT421210(t554210);

								// T421211, T421212 and T421214 are text fields; T421213 is not
								// read.
								t554210 = parser.getChildValue(e, "T421211", j);
								String t554212 = parser.getChildValue(e, "T421212", j);
								String t554214 = parser.getChildValue(e, "T421214", j);
								t554210 = StringCheck.checkStringNotNull(t554210);
								t554212 = StringCheck.checkStringNotNull(t554212);
								t554214 = StringCheck.checkStringNotNull(t554214);
								item.setT421211(t554210);
								item.setT421212(t554212);
								item.setT421214(t554214);

								result.add(item);
							}
						}
					}
				}

				/**
				 * For broadcast every connect response error msg
				 */
				String tmp = parser.getValue(e, "T3920");
				// With several TransXML elements, the last non-empty message wins.
				if (tmp != null && !tmp.equals("")) {
					errorMsg = tmp;
				}

			}

			// Checked once after the loop against the final responseCode. With no TransXML
			// element, responseCode is still null, this call throws NullPointerException and the
			// -2 handler reports it.
			if (!responseCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context nothing can be broadcast, so null is returned even if result
				// holds items from earlier elements.
				if (context == null) {
					return null;
				}
				context.sendBroadcast(intent);

			}
			// Reached for "00" replies and, once the broadcast is sent, for other codes too;
			// callers get the list either way and need responseCode to tell the cases apart.
			return result;

		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are both IOException subclasses,
			// so they must be caught before IOException or their handlers would be unreachable.
			// Each handler broadcasts its own code (-10, -11, -4, -2, -1) with the same message
			// text ending in that code, then returns null.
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
			// This is also where a still-null responseCode at the check after the loop ends up.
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
			// Any other exception is reported as -1.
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
