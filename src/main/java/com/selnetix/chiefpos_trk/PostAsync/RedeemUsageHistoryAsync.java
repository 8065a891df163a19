/*
 * Fetches a member card's redeem usage history for a search date from the server and returns it as
 * a list of RedeemUsageHistoryItem. doInBackground delegates to checkRedeemUsageHistoryConnect.
 * That method builds the tagged request with the date in field 1304, encrypts and SOAP-wraps it,
 * posts it, unwraps and decrypts the reply, and maps each T5567 entry's child fields onto one
 * item. The list becomes the AsyncTask result. A non-"00" code or a caught exception is reported
 * through an API_RESPONSE_CODE_FAILED broadcast instead.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.RedeemUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RedeemUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {
	public Context context;
	/**
	 * responseCode stays null until a TransXML element is read. errorMsg keeps "" unless the
	 * server sends a non-empty message.
	 */
	public String errorMsg = "",responseCode ,cardNumber, logonPassword, searchDate;

	public RedeemUsageHistoryAsync(Context context, String CardNumber, String Logon_Password, String searchDate){
		this.context = context;	
		cardNumber = CardNumber;
		logonPassword = Logon_Password;
		this.searchDate = searchDate;
	}

	@Override  
	public ArrayList<RedeemUsageHistoryItem> doInBackground(String... params) {
		// tmpList is empty when the code is not "00" or there are no entries. It is null after a
		// caught exception, or when a failure code is met with no context.
		ArrayList<RedeemUsageHistoryItem> tmpList = checkRedeemUsageHistoryConnect(context, cardNumber, logonPassword, searchDate);
        
        return tmpList;  
    }  

	private ArrayList<RedeemUsageHistoryItem> checkRedeemUsageHistoryConnect(final Context context , String CardNumber ,  String Logon_Password , String searchDate){
		ArrayList<RedeemUsageHistoryItem> tmpList = new ArrayList<RedeemUsageHistoryItem>();
		RedeemUsageHistoryItem tmpRUHI;
		
		
		try {
			
			// searchDate is placed in field 1304 as given, with no formatting. The other fields
			// follow the same layout as the other requests.
			String xmlString = "" ;

			xmlString += ConnectData.xmlTag("0100", "0100");															//MessageType
			xmlString += ConnectData.xmlTag("0200", CardNumber);														//CardNo	
			xmlString += ConnectData.xmlTag("0232", Logon_Password);													//PWD
			xmlString += ConnectData.xmlTag("0300", "200176");															//ProcessingCode
			xmlString += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());								//LocalTransactionTime
			xmlString += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());								//LocalTransactionDate
			xmlString += ConnectData.xmlTag("1304", searchDate);														// SEARCH DATE
			xmlString += ConnectData.xmlTag("4100", ConnectData.getUDID(context));						//TerminalID
			xmlString += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));			//MerchantID
			xmlString += ConnectData.xmlTag("5509", "A");																//IdentificationType
			
			// encrypt the transaction and wrap it in the SOAP envelope
			String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>"
					+ URLEncoder.encode(TripleDESUtils.encode("<Trans>" + xmlString + "</Trans>"), "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// The request is encoded by encrypting the <Trans> body, URL-encoding it and placing
			// it inside receiveData. The reply is undone in the reverse order below.
			String result = HttpConnectUtils.HttpConnectAddSoap(soapMessage);
			// strip the SOAP response envelope
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// URL decoding must come before decryption, mirroring the encode step, which encrypts
			// first and URL-encodes second.
			result = URLDecoder.decode(result,"utf-8");
			result = TripleDESUtils.decode(result);
			
			XMLParser parser = new XMLParser();
			Document doc1 = parser.getDomElement(result);
			// Each TransXML element updates responseCode and errorMsg, so the last element's
			// values are the ones reported.
			NodeList eventsList = doc1.getElementsByTagName("TransXML");
			
			for (int i = 0; i < eventsList.getLength(); i++) {
				Element e = (Element) eventsList.item(i);

				responseCode = parser.getValue(e, "T3900");	//ResponseCode
				// An empty or missing code is turned into "96" before the comparison, so inside
				// the loop the equals call never sees null.
				if (responseCode == null || responseCode.equals("")){ 
					responseCode ="96";
				}
				String temp_errorMsg = parser.getValue(e, "T3920");	//ResponseMessage				
				if (temp_errorMsg != null && !temp_errorMsg.equals("")){
					errorMsg = temp_errorMsg;
				}
				
				if(responseCode.equals("00")){					
					// The loop bound counts T5567 elements in the whole document. Each item is
					// read from the j-th child fields under the current TransXML element, so list
					// order follows child order.
					NodeList eventsList2 = doc1.getElementsByTagName("T5567");

					if (eventsList2.getLength() > 0){
						for (int j = 0; j < eventsList2.getLength(); j++) {
							tmpRUHI = new RedeemUsageHistoryItem();
			
							// T556701, T556707, T556708 and T556709 pass through formatTheNumber
							// only when non-empty; null or "" is stored as is. The other fields
							// are stored raw.
							String tempRHI = parser.getChildValue(e, "T556701", j);
							if (tempRHI != null && !tempRHI.equals("")) {
								tempRHI = StringParser.formatTheNumber(tempRHI);
								}
							tmpRUHI.setT556701(tempRHI);
							
							tmpRUHI.setT556702(parser.getChildValue(e, "T556702", j));
							tmpRUHI.setT556703(parser.getChildValue(e, "T556703", j));
							tmpRUHI.setT556704(parser.getChildValue(e, "T556704", j));
							tmpRUHI.setT556705(parser.getChildValue(e, "T556705", j));
							tmpRUHI.setT556706(parser.getChildValue(e, "T556706", j));
							
							tempRHI = parser.getChildValue(e, "T556707", j);
							if (tempRHI != null && !tempRHI.equals("")) {
								tempRHI = StringParser.formatTheNumber(tempRHI);
								}
							tmpRUHI.setT556707(tempRHI);
											
							tempRHI = parser.getChildValue(e, "T556708", j);
							if (tempRHI != null && !tempRHI.equals("")) {
								tempRHI = StringParser.formatTheNumber(tempRHI);
								}
							tmpRUHI.setT556708(tempRHI);
							
							tempRHI = parser.getChildValue(e, "T556709", j);
							if (tempRHI != null && !tempRHI.equals("")) {
								tempRHI = StringParser.formatTheNumber(tempRHI);
								}
							tmpRUHI.setT556709(tempRHI);

							tmpRUHI.setT556710(parser.getChildValue(e, "T556710", j));
							
							tmpRUHI.setT556713(parser.getChildValue(e, "T556713", j));
							
							tmpList.add(tmpRUHI);
						}//end For
					}//end if (eventsList2.getLength() > 0){
	
			    			
				}//end if(responseCode.equals("00")){
			}//End For: for (int i = 0; i < eventsList.getLength(); i++) {
		
			// The code from the last TransXML element decides the outcome. If the reply has no
			// TransXML at all, responseCode is still null here, and the resulting
			// NullPointerException is reported by the -2 branch.
			if (!responseCode.equals("00")){
				Intent mIntent = new Intent();
				mIntent.setAction("API_RESPONSE_CODE_FAILED");
				// With no context, null is returned instead of the empty list, and nothing is
				// broadcast.
				if (context == null){ return null; }; 
				mIntent.putExtra("ApiResponseCode", responseCode);
				mIntent.putExtra("ApiResponseErrorMsg", errorMsg);
				// A server failure code is broadcast together with the server's own message. The
				// method then still returns the empty list.
				context.sendBroadcast(mIntent); 
			}
			
		} catch (NullPointerException e) {
			// Each catch below sends a fixed negative code, with the same code appended to the
			// message text.
			e.printStackTrace();
		
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-2");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return null; }; 
			context.sendBroadcast(mIntent); 
			// Every catch returns null rather than the partial list. A failure therefore yields
			// null, while a successful empty history yields an empty list.
			return null;
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-10");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return null; }; 
			context.sendBroadcast(mIntent); 
			return null;
			
		} catch(SocketTimeoutException SocketT_E){
			// This catch sits before the IOException catch because SocketTimeoutException is an
			// IOException subclass. ClientProtocolException above follows the same rule.
			SocketT_E.printStackTrace();
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-11");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return null; }; 
			context.sendBroadcast(mIntent); 
			return null;
			
		} catch (IOException e) {
			e.printStackTrace();

			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-4");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return null; }; 
			context.sendBroadcast(mIntent); 
			return null;
			
		} catch (Exception e) {
			e.printStackTrace();

			// Failures not caught by the narrower branches, such as decryption or XML parsing
			// errors, are reported as -1.
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-1");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return null; }; 
			context.sendBroadcast(mIntent); 
			return null;
			
		}
		

		// This is reached on success or after a non-"00" code was broadcast with a context
		// present.
		return tmpList ;
	}

}
