/*
 * Queries a server for a card's shopping-point records on a background thread and turns the reply
 * into a list of maps. The constructor stores the card number and two references, and
 * doInBackground hands them to checkShoppingPointConnect. That method builds tagged XML with
 * ConnectData.xmlTag, passes it through TripleDESUtils.encode, URL-encodes it inside a SOAP
 * envelope and posts it with HttpConnectUtils.HttpConnectAddSoap. The reply is unwrapped in
 * reverse order and read with XMLParser. A caught exception, or a response code other than "00",
 * is reported by broadcasting an API_RESPONSE_CODE_FAILED intent through the stored context.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckShoppingPointAsync extends AsyncTask<String, Void, ArrayList<Object>>{
	public Context context;
	public String cardNumber;
	public String transactionRef;
	public String refNumber;
	/**
	 * Set during parsing from the last TransXML element's T3900 value, with "96" used when that
	 * value is null or empty; it stays null if the reply holds no TransXML element.
	 */
	public String responseCode;
	/**
	 * Starts empty and is overwritten by each non-empty T3920 value, so it ends with the last one
	 * seen; it is broadcast as ApiResponseErrorMsg.
	 */
	public String errorMsg = "";
	
	/**
	 * Only stores the request inputs; nothing is sent until the task is executed.
	 */
	public CheckShoppingPointAsync(Context context, String cardNumber, String transactionRef, String refNumber){
		this.context = context;
		this.cardNumber = cardNumber;
		this.transactionRef = transactionRef;
		this.refNumber = refNumber;
	}
	
	/**
	 * The varargs are ignored; the request is built only from the values given to the constructor.
	 */
	@Override
	public ArrayList<Object> doInBackground(String... args) {
		return checkShoppingPointConnect(context, cardNumber, transactionRef, refNumber);
	}
	
	/**
	 * Each element of the returned list is a map with "tag" ("T5532" or "T5567") and "info", a
	 * one-element list holding that record's field map; T5567 maps also carry "date". All T5532
	 * entries come before all T5567 entries, and null is returned whenever an exception is caught.
	 */
	private ArrayList<Object> checkShoppingPointConnect(Context mActivity, String cardNumber, String transactionRef, String refNumber){
		try {
			// The order of the xmlTag calls is the order of the tags inside <Trans>; fixed values
			// are mixed with the current time, date, device and merchant values.
			String trans = ConnectData.xmlTag("0100", "0100");
			trans += ConnectData.xmlTag("0200", cardNumber);
			trans += ConnectData.xmlTag("0232", transactionRef);
			trans += ConnectData.xmlTag("0300", "200171");
			trans += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			trans += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			trans += ConnectData.xmlTag("1304", refNumber);
			trans += ConnectData.xmlTag("4100", ConnectData.getUDID(mActivity));
			trans += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(mActivity));
			trans += ConnectData.xmlTag("5509", "A");
			// encrypted, URL-encoded transaction wrapped in a SOAP envelope
			String soapData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
					+ URLEncoder.encode(TripleDESUtils.encode("<Trans>" + trans + "</Trans>"), "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// Blocks the background thread until the server answers; network failures surface as
			// the exceptions caught below.
			String decodeString = HttpConnectUtils.HttpConnectAddSoap(soapData);
			// strip the SOAP envelope around the encrypted result
			decodeString = decodeString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			decodeString = decodeString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Undoes the request encoding in reverse order, URL-decoding first and then
			// TripleDESUtils.decode, so the parser receives the plain XML.
			decodeString = TripleDESUtils.decode(URLDecoder.decode(decodeString, "utf-8"));

			XMLParser parser = new XMLParser();
			Document doc= parser.getDomElement(decodeString);
			// If there is no TransXML element, responseCode remains null, and the equals call
			// after the loop throws NullPointerException, which ends in the -2 handler.
			NodeList nl = doc.getElementsByTagName("TransXML");
			
			ArrayList<Object> mResult = new ArrayList<Object>();
			for (int i = 0; i < nl.getLength(); i++) {
				Map<String, Object> map2;
				Element e = (Element) nl.item(i);
				
				responseCode = parser.getValue(e, "T3900");
				if(responseCode == null || responseCode.equals("")){
					responseCode = "96";
				}
				String errMsg = parser.getValue(e, "T3920");
				if(errMsg != null && !errMsg.equals("")){
					errorMsg = errMsg;
				}
				// Records are read only for a "00" code; any other code adds nothing to mResult
				// for this element.
				if(responseCode.equals("00")){
					// The record count comes from T5532 elements anywhere in the document, while
					// each field is read from element e at index j with getChildValue, so the j-th
					// record pairs the j-th occurrence of each child tag.
					NodeList nl_T5532 = doc.getElementsByTagName("T5532");
					if(nl_T5532.getLength() > 0){
						for(int j = 0;j < nl_T5532.getLength(); j++){
							// A fresh map, list and wrapper are built on every pass, so entries
							// never share state.
							Map<String, Object> map = new HashMap<String, Object>();
							ArrayList<Map<String, Object>> infoList = new ArrayList<Map<String,Object>>();
							map2 = new HashMap<String, Object>();
							
							map.put("T553201", parser.getChildValue(e, "T553201", j));
							
							String amt = parser.getChildValue(e, "T553202", j);
							// Numeric fields fall back to "0" when missing or empty and otherwise
							// go through StringParser.formatTheNumber; for example, a missing
							// T553202 is stored as "0".
							if(amt == null || amt.equals("")){
								amt = "0";
							}else{
								amt = StringParser.formatTheNumber(amt);
							}
							map.put("T553202", amt);
							
							String point = parser.getChildValue(e, "T553203", j);
							if(point == null || point.equals("")){
								point = "0";
							}else{
								point = StringParser.formatTheNumber(point);
							}
							map.put("T553203", point);
							
							String target = parser.getChildValue(e, "T553204", j);
							if(target == null || target.equals("")){
								target = "0";
							}else{
								target = StringParser.formatTheNumber(target);
							}
							map.put("T553204", target);
							
							String startDate = parser.getChildValue(e, "T553205", j);
							String startTime = parser.getChildValue(e, "T553206", j);
							String endDate = parser.getChildValue(e, "T553207", j);
							
							// Date and time fields get no "0" fallback; they are passed through
							// StringCheck.checkStringNotNull instead.
							String newStartDate = StringCheck.checkStringNotNull(startDate);
							String newStartTime = StringCheck.checkStringNotNull(startTime);
							String newEndDate = StringCheck.checkStringNotNull(endDate);
							
							map.put("T553205", newStartDate);
							map.put("T553206", newStartTime);
							map.put("T553207", newEndDate);
							
							String rate = parser.getChildValue(e, "T553208", j);
							if(rate == null || rate.equals("")){
								rate = "0";
							}else{
								rate = StringParser.formatTheNumber(rate);
							}
							map.put("T553208", rate);
							
							// The startDate and endDate variables are reused here for the second
							// date pair, T553209 and T553210.
							startDate = parser.getChildValue(e, "T553209", j);
							endDate = parser.getChildValue(e, "T553210", j);
							
							String newStartDate1 = StringCheck.checkStringNotNull(startDate);
							String newEndDate1 = StringCheck.checkStringNotNull(endDate);
							map.put("T553209", newStartDate1);
							map.put("T553210", newEndDate1);
							
							// Each wrapper map carries a single record, so the caller sees one
							// list element per T5532 occurrence.
							infoList.add(map);
							map2.put("tag", "T5532");
							map2.put("info", infoList);
							mResult.add(map2);
							
						}
					}
					
					// T5567 records use the same scheme: the count comes from the whole document
					// and the values are read by index from e.
					NodeList nl_T5567 = doc.getElementsByTagName("T5567");
					
					if(nl_T5567.getLength() > 0){
						for(int j = 0;j < nl_T5567.getLength(); j ++){
							Map<String, Object> map = new HashMap<String, Object>();
							ArrayList<Map<String, Object>> infoList = new ArrayList<Map<String,Object>>();
							map2 = new HashMap<String, Object>();
							
							String seq = parser.getChildValue(e, "T556701", j);
							if(seq == null || seq.equals("")){
								seq = "0";
							}else{
								seq = StringParser.formatTheNumber(seq);
							}
							map.put("T556701", seq);
							
							String startDate = parser.getChildValue(e, "T556702", j);
							String startTime = parser.getChildValue(e, "T556703", j);
							String endDate = parser.getChildValue(e, "T556704", j);
							String endTime = parser.getChildValue(e, "T556705", j);
							String type = parser.getChildValue(e, "T556706", j);
							
							String newStartDate = StringCheck.checkStringNotNull(startDate);
							String newStartTime = StringCheck.checkStringNotNull(startTime);
							String newEndDate = StringCheck.checkStringNotNull(endDate);
							String newEndTime = StringCheck.checkStringNotNull(endTime);
							String newType = StringCheck.checkStringNotNull(type);
							
							map.put("T556702", newStartDate);
							map.put("T556703", newStartTime);
							map.put("T556704", newEndDate);
							map.put("T556705", newEndTime);
							map.put("T556706", newType);

							String amount = parser.getChildValue(e, "T556707", j);
							if(amount == null || amount.equals("")){
								amount = "0";
							}else{
								amount = StringParser.formatTheNumber(amount);
							}
							map.put("T556707", amount);
							
							String selPoint = parser.getChildValue(e, "T556708", j);
							if(selPoint == null || selPoint.equals("")){
								selPoint = "0";
							}else{
								selPoint = StringParser.formatTheNumber(selPoint);
							}
							map.put("T556708", selPoint);
							
							String remainPoint = parser.getChildValue(e, "T556709", j);
							if(remainPoint == null || remainPoint.equals("")){
								remainPoint = "0";
							}else{
								remainPoint = StringParser.formatTheNumber(remainPoint);
							}
							map.put("T556709", remainPoint);
							
							String ctrl = parser.getChildValue(e, "T556710", j);
							String newCtrl = StringCheck.checkStringNotNull(ctrl);
							map.put("T556710", newCtrl);
							
							infoList.add(map);
							
							map2.put("tag", "T5567");
							// The "date" entry is the raw T556702 value rather than the checked
							// one stored under "info", so it can be null when that child is
							// missing.
							map2.put("date", parser.getChildValue(e, "T556702", j));
							map2.put("info", infoList);
									
							mResult.add(map2);
						}
					}
				}
			}
			
			// This is the code from the last TransXML element, so with several elements only the
			// last one decides success.
			if(responseCode.equals("00")){
				return mResult;
			}else{
				Intent returnCodeIntent = new Intent();
				returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
				returnCodeIntent.putExtra("ApiResponseCode", responseCode);
				returnCodeIntent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context there is nothing to broadcast through, so null is returned
				// instead of the list.
				if(mActivity == null){
					return null;
				}else{
					// The listener gets the code and the message through the broadcast, and the
					// list built so far is still returned; it holds records only from elements
					// whose code was "00".
					mActivity.sendBroadcast(returnCodeIntent);
					return mResult;
				}
			}
		} catch (NullPointerException e) {
			// Each handler broadcasts API_RESPONSE_CODE_FAILED with its own negative code (-2
			// here) and a fixed message ending in that code, then returns null whether or not a
			// context exists.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-2");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return null;
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return null;
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
			// their handlers must come before the IOException one to compile and to keep their own
			// codes, -10 and -11.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-10");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return null;
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-11");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return null;
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-4");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return null;
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return null;
			}
		} catch (Exception e) {
			// Any exception not matched above ends here with code -1.
			e.printStackTrace();
			Intent returnCodeIntent = new Intent();
			returnCodeIntent.putExtra("ApiResponseCode", "-1");
			returnCodeIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			returnCodeIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(mActivity == null){
				return null;
			}else{
				mActivity.sendBroadcast(returnCodeIntent);
				return null;
			}
		} 
	}
}
