/*
 * Sends a receipt number for a member card to the server as an encrypted SOAP transaction and
 * reports the points it earned by broadcast. doInBackground runs receiptDetailUpdateConnect on a
 * worker thread. That method builds the tagged request, encrypts and URL-encodes it, posts it,
 * strips the reply envelope, decrypts the reply, and stores the TransXML response code, message
 * and point total in the public fields. onPostExecute then reads those fields on the main thread
 * and broadcasts RECEIPT_UPDATE_RESULT. A caught exception sends a separate
 * API_RESPONSE_CODE_FAILED broadcast with a negative code, and onPostExecute still runs
 * afterwards.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReceiptDetailUpdateAsync extends AsyncTask<String, Void, Void> {

	public Context mContext;
	/**
	 * errorMsg and gainPoint_String start as "" and "0", so the result broadcast carries these
	 * values when the server sends no message or the request fails. resultCode stays null until a
	 * TransXML element is read.
	 */
	public String errorMsg = "", cardNumber, logonPassword, receiptNumber, gainPoint_String = "0", resultCode;
	
	public ReceiptDetailUpdateAsync(Context context, String cardNumber, String logonPassword, String receiptNumber) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.receiptNumber = receiptNumber;
	}
	
	@Override
	public Void doInBackground(String... params) {

		receiptDetailUpdateConnect(mContext, cardNumber, logonPassword, receiptNumber);
		
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
				
		// A missing or empty response code is reported as "96". This includes the case where an
		// exception was caught before any TransXML element was read.
		if (resultCode == null || resultCode.equals("")){ 
			resultCode ="96";
		}
		
		Intent mIntent = new Intent();
		mIntent.putExtra("ApiResponseCode", resultCode);
		mIntent.putExtra("ApiResponseErrorMsg", errorMsg);
		mIntent.putExtra("ReceiptScanResult", receiptNumber);
		mIntent.putExtra("ReceiptScanGainPoint", gainPoint_String);
		mIntent.setAction("RECEIPT_UPDATE_RESULT");
		// The intent is built before the null check, so with no context nothing is broadcast.
		if (mContext == null){ return; }; 
		mContext.sendBroadcast(mIntent); 
	}
	
	private void receiptDetailUpdateConnect(final Context context , String CardNumber ,  String Logon_Password  ,  String ReceiptNumber){

		try {
			
			// The request body is the tagged fields joined in this order and later wrapped in
			// <Trans>. The terminal and merchant IDs are read from the context on every call.
			String xmlString = "" ;

			xmlString += ConnectData.xmlTag("0100", "0300");																	//MessageType
			xmlString += ConnectData.xmlTag("0200", CardNumber);																//CardNo	
			xmlString += ConnectData.xmlTag("0232", Logon_Password);															//PWD
			xmlString += ConnectData.xmlTag("0300", "704371");																	//ProcessingCode
			xmlString += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());										//LocalTransactionTime
			xmlString += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());										//LocalTransactionDate
			xmlString += ConnectData.xmlTag("4100", ConnectData.getUDID(context));								//TerminalID
			xmlString += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));	//MerchantID
			xmlString += ConnectData.xmlTag("4221", "APP");																		//ConnectVersion
			xmlString += ConnectData.xmlTag("5509", "A");																		//IdentificationType
			xmlString += ConnectData.xmlTag("5546", ReceiptNumber);																//ReceiptNumber
			
			// encrypt the transaction and wrap it in the SOAP envelope
			String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>"
					+ URLEncoder.encode(TripleDESUtils.encode("<Trans>" + xmlString + "</Trans>"), "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// The reply is unwrapped in the reverse order of the request encoding: envelope text
			// removed, then URL-decoded, then decrypted.
			String result = HttpConnectUtils.HttpConnectAddSoap(soapMessage);
			// strip the SOAP response envelope
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// The two replace calls remove only exact matches of the envelope text, so any other
			// wrapping stays in the string passed on to the decoder.
			result = URLDecoder.decode(result,"utf-8");
			result = TripleDESUtils.decode(result);
			
			XMLParser parser = new XMLParser();
			Document doc1 = parser.getDomElement(result);
			// resultCode is overwritten for each TransXML element, so the last one wins. errorMsg
			// is replaced only by a non-empty message.
			NodeList eventsList = doc1.getElementsByTagName("TransXML");
			
        	// The total is summed across all TransXML elements. It is written to gainPoint_String
        	// only after the whole try block succeeds, so on failure the field keeps "0".
        	int totalGainPoint = 0;


			for (int i = 0; i < eventsList.getLength(); i++) {
				Element e = (Element) eventsList.item(i);

				resultCode = parser.getValue(e, "T3900");	//ResponseCode
				String temp_resultMsg = parser.getValue(e, "T3920");	//ResponseMessage
				if (temp_resultMsg != null && !temp_resultMsg.equals("")){
					errorMsg = temp_resultMsg;
				}
				if(resultCode != null && resultCode.equals("00")){
					
					// sum the T553202 points of every T5532 entry whose T553207 flag is 'N'
					
		        	NodeList itemTagList = doc1.getElementsByTagName("T5532");
		        	// The loop bound counts T5532 elements in the whole document. Each value,
		        	// however, is read as the iCount-th T553207 or T553202 child under the current
		        	// TransXML element.
		        	if(itemTagList.getLength()>0){
		        		String ReceiptImageFlag = "";
			        	String iDetectedPoint = "";

			    		for (int iCount = 0; iCount < itemTagList.getLength(); iCount++) {
				
			    			ReceiptImageFlag = parser.getChildValue(e,"T553207",iCount);

				            // Only entries flagged "N" add points. For example, flags N, Y, N with
				            // points 5, 7, 3 give a total of 8.
				            if (ReceiptImageFlag != null && ReceiptImageFlag.equals("N")) {
			                    	iDetectedPoint = parser.getChildValue(e, "T553202", iCount);
						            // Values of three or more characters pass through
						            // formatTheNumber before Integer.valueOf. A value that still
						            // cannot be parsed throws NumberFormatException, which the
						            // generic catch reports as -1.
						            if (iDetectedPoint.length() >= 3) {					            	
						            	iDetectedPoint = StringParser.formatTheNumber(iDetectedPoint);
						            }				        
			                    	totalGainPoint = totalGainPoint + Integer.valueOf(iDetectedPoint);
			                }
			    		}

		        	}
		        	
				}//End If: //if(resultCode != null && resultCode.equals("00")){
				
			}//End For: for (int i = 0; i < eventsList.getLength(); i++) {
			gainPoint_String = String.valueOf(totalGainPoint);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			// Each failure branch broadcasts API_RESPONSE_CODE_FAILED with its own negative code,
			// which is also appended to the message text. It leaves resultCode untouched, so
			// onPostExecute follows with the result broadcast.
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-10");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return; }; 
			context.sendBroadcast(mIntent); 
			
		} catch(SocketTimeoutException SocketT_E){
			// This catch must precede the IOException catch because SocketTimeoutException is a
			// subclass of IOException. The same holds for ClientProtocolException above.
			SocketT_E.printStackTrace();
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-11");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return; }; 
			context.sendBroadcast(mIntent); 
		} catch (NullPointerException e) {
			e.printStackTrace();
		
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-2");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return; }; 
			context.sendBroadcast(mIntent); 
		
		} catch (IOException e) {
			// This branch receives the I/O failures not matched by the two narrower network
			// catches above.
			e.printStackTrace();

			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-4");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return; }; 
			context.sendBroadcast(mIntent); 
			
		} catch (Exception e) {
			e.printStackTrace();

			// Any remaining exception, such as a failure while decrypting or parsing the reply,
			// ends up here as -1.
			Intent mIntent = new Intent();
			mIntent.putExtra("ApiResponseCode", "-1");
			mIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			mIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null){ return; }; 
			context.sendBroadcast(mIntent); 
			
		}
		

		return ;
	}

}
