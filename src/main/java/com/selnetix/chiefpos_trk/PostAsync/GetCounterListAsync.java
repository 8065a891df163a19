/*
 * Fetches the list of counters for a query value. It builds transaction 270153 with the query
 * value in field 0200, the device id and the displayed merchant id. It then makes the same SOAP,
 * 3DES and URL-encoding round trip as the other request tasks and reads each TransXML element of
 * the reply. On "00" it turns each T4214 entry into a CounterInfoItem and returns the list from
 * doInBackground. Failures broadcast API_RESPONSE_CODE_FAILED from the background thread: a
 * non-"00" code still returns the list, which is empty in that case, while exceptions return null.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.CounterInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetCounterListAsync extends
		AsyncTask<String, Void, ArrayList<CounterInfoItem>> {

	public String responseCode;
	public String errorMsg = "";
	public Context context;
	/**
	 * Sent as field 0200 of the request.
	 */
	public String queryValue;

	public GetCounterListAsync(Context mContext, String mQueryValue) {
		context = mContext;
		queryValue = mQueryValue;
	}

	/**
	 * 取得櫃台清單
	 * 
	 * @param mContext
	 * @param queryValue
	 * @return
	 */
	private ArrayList<CounterInfoItem> getMessageListConnect(Context mContext,
			String queryValue) {
		try {
			String getXMLTag = "";
			getXMLTag += ConnectData.xmlTag("0100", "0300");
			getXMLTag += ConnectData.xmlTag("0200", queryValue);
			getXMLTag += ConnectData.xmlTag("0300", "270153");
			getXMLTag += ConnectData.xmlTag("1200",
					ConnectData.getCurrentTimeString());
			getXMLTag += ConnectData.xmlTag("1300",
					ConnectData.getCurrentDateString());
			getXMLTag += ConnectData.xmlTag("4100",
					ConnectData.getUDID(mContext));
			getXMLTag += ConnectData.xmlTag("4200",
					ConnectData.getShowMerchantID(mContext));
			getXMLTag += ConnectData.xmlTag("5509", "A");

			// 做加密處理
			String getWebServiceString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://merchant-service.example/\"><receiveData>"
					+ URLEncoder.encode(
							TripleDESUtils.encode("<Trans>" + getXMLTag
									+ "</Trans>"), "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			getWebServiceString = HttpConnectUtils.HttpConnectAddSoap(
					getWebServiceString).replace(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://merchant-service.example/\"><ChiefPosServiceResult>",
					"");
			getWebServiceString = getWebServiceString
					.replace(
							"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
							"");
			getWebServiceString = URLDecoder.decode(getWebServiceString,
					"utf-8");
			getWebServiceString = TripleDESUtils.decode(getWebServiceString);
			// 解析下行電文
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(getWebServiceString);

			NodeList nl_Main = doc.getElementsByTagName("TransXML");
			// The list is created before the loop, so a reply without entries or with a non-"00"
			// code still yields a non-null, empty list.
			ArrayList<CounterInfoItem> counterInfoList = new ArrayList<CounterInfoItem>();

			for (int i = 0; i < nl_Main.getLength(); i++) {
				Element e_Main = (Element) nl_Main.item(i);
				responseCode = parser.getValue(e_Main, "T3900");
				String _errorMsg = parser.getValue(e_Main, "T3920");
				// Only a non-empty T3920 replaces errorMsg. An earlier message therefore survives
				// a later element that has none, and the default stays "".
				if (_errorMsg != null && !_errorMsg.equals("")) {
					errorMsg = _errorMsg;
				}

				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}

				// Counter entries are read only when this element's raw T3900 equals "00".
				if (parser.getValue(e_Main, "T3900").equals("00")) {
					// 取得店鋪清單
					NodeList nl_Child = doc.getElementsByTagName("T4214");
					if (nl_Child.getLength() > 0) {
						for (int j = 0; j < nl_Child.getLength(); j++) {
							CounterInfoItem counterItem = new CounterInfoItem();
							String _T421401 = parser.getChildValue(e_Main,
									"T421401", j);
							String _T421402 = parser.getChildValue(e_Main,
									"T421402", j);
							String _T421403 = parser.getChildValue(e_Main,
									"T421403", j);
							String _T421405 = parser.getChildValue(e_Main,
									"T421405", j);
							String _T421409 = parser.getChildValue(e_Main,
									"T421409", j);
							String _T421410 = parser.getChildValue(e_Main,
									"T421410", j);
							String _T421415 = parser.getChildValue(e_Main,
									"T421415", j);
							String _T421416 = parser.getChildValue(e_Main,
									"T421416", j);
							String _T421417 = parser.getChildValue(e_Main,
									"T421417", j);
							String _T421418 = parser.getChildValue(e_Main,
									"T421418", j);

							_T421401 = StringCheck.checkStringNotNull(_T421401);
							_T421402 = StringCheck.checkStringNotNull(_T421402);
							_T421403 = StringCheck.checkStringNotNull(_T421403);
							_T421405 = StringCheck.checkStringNotNull(_T421405);
							_T421409 = StringCheck.checkStringNotNull(_T421409);
							_T421410 = StringCheck.checkStringNotNull(_T421410);
							_T421415 = StringCheck.checkStringNotNull(_T421415);
							_T421416 = StringCheck.checkStringNotNull(_T421416);
							_T421417 = StringCheck.checkStringNotNull(_T421417);
							_T421418 = StringCheck.checkStringNotNull(_T421418);

							// set Items
							counterItem.setT421401(_T421401);
							counterItem.setT421402(_T421402);
							counterItem.setT421403(_T421403);
							counterItem.setT421405(_T421405);
							counterItem.setT421409(_T421409);
							counterItem.setT421410(_T421410);
							counterItem.setT421415(_T421415);
							counterItem.setT421416(_T421416);
							counterItem.setT421417(_T421417);
							counterItem.setT421418(_T421418);

							// Items are appended in document order, so the list keeps the server's
							// ordering.
							counterInfoList.add(counterItem);
						}
					}
				}
			}

			// The failure broadcast carries the server's code and its T3920 text. If no TransXML
			// element arrived, responseCode is still null here; the NullPointerException this
			// throws is handled by the "-2" branch.
			if (!responseCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// With a null context, the method returns null instead of the empty list and
				// broadcasts nothing.
				if (context == null) {
					return null;
				}
				context.sendBroadcast(intent);
			}

			return counterInfoList;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		}
		return null;
	}

	@Override
	public ArrayList<CounterInfoItem> doInBackground(String... params) {
		// Runs on the background thread. onPostExecute is not overridden here, so the list reaches
		// only a subclass that overrides it or a caller of get().
		return getMessageListConnect(context, queryValue);
	}
}
