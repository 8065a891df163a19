/*
 * Requests floor information from ChiefPosService in the background and returns the reply text on
 * success or "" otherwise. doInBackground passes the stored context to getFloorInfoConnect, which
 * encodes the fixed request fields, sends them, then decodes and parses the reply. Nodes are
 * scanned until one has T3900 "00". A missing status is replaced by "96", and the last status is
 * broadcast with errorMsg as API_RESPONSE_CODE_FAILED.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFloorInfoAsync extends AsyncTask<String, Void, String>{
	public Context mContext;
	public String errorMsg = "";
	/**
	 * Status of the last processed TransXML node, with "96" in place of a missing or empty T3900.
	 */
	public String errorCode;
	/**
	 * 建構子
	 */
	public GetFloorInfoAsync(Context context){
		this.mContext = context;
	}
	
	/**
	 * 取得樓層資訊連線
	 */
	private String getFloorInfoConnect(Context context){
		try {
			String xml = ConnectData.xmlTag("0100","0300");
			// Carries no card number or detail; besides the fixed values, only time, date, device
			// id and merchant id change per call.
			xml += ConnectData.xmlTag("0300","270152");
			xml += ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString());
			xml += ConnectData.xmlTag("1300",ConnectData.getCurrentDateString());
			xml += ConnectData.xmlTag("4100",ConnectData.getUDID(context));
			xml += ConnectData.xmlTag("4200",ConnectData.getShowMerchantID(context));
			xml += ConnectData.xmlTag("5509", "A");
			
			// TripleDES-encodes the <Trans> text and then URL-encodes it as UTF-8 into
			// receiveData.
			String httpResult = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"+ URLEncoder.encode(TripleDESUtils.encode("<Trans>"+xml+"</Trans>"),"utf-8") +"</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
	        // The envelope is stripped by exact string match; any difference leaves it in the text
	        // passed to decoding.
	        httpResult = httpResult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
	        httpResult = httpResult.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
						
			String xmlResult = URLDecoder.decode(httpResult,"utf-8");
			xmlResult = TripleDESUtils.decode(xmlResult);
			
			XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlResult); // getting DOM element
            
            // 取得結果Node
            NodeList nodeList = doc.getElementsByTagName("TransXML");
            
            for (int i = 0; i < nodeList.getLength(); i++) {
            	Element e = (Element) nodeList.item(i);
            	
            	// 判斷是否成功
				errorCode = parser.getValue(e, "T3900"); // Status
				
				// 如成功就回傳xml字串
				if(errorCode != null && errorCode.equals("00")){
					// Returns httpResult, which is still URL-encoded and TripleDES-encoded, rather
					// than xmlResult.
					return httpResult;
				}
						
				// 如當沒有錯誤代碼直接給系統錯誤
				if (errorCode == null || errorCode.equals("")) {
					// Example: a node whose T3900 is empty gets errorCode "96", so the broadcast
					// below sends "96" with the current errorMsg.
					errorCode = "96";
				}
					
				// 取得ErrorMsg
				String T3920 = parser.getValue(e, "T3920"); 
				// Only a non-empty T3920 replaces errorMsg, so an earlier node's message survives
				// a later node with none.
				if (T3920 != null && !T3920.equals("")) {
					errorMsg = T3920;
				}
            }          
            
            // 處理失敗資訊
			if (!errorCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", errorCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				if(context==null) return "";
				context.sendBroadcast(intent);
			}
					
			return "";
		} catch (ClientProtocolException e) {
			// The subclass handlers must precede IOException: ClientProtocolException gives -10
			// and SocketTimeoutException -11. IOException gives -4, NullPointerException -2 and
			// anything else -1, and each returns "".
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return "";
			context.sendBroadcast(intent);	
			return "";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return "";
			context.sendBroadcast(intent);			
			return "";
		} catch (IOException e) {			
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return "";
			context.sendBroadcast(intent);			
			return "";			
		} catch (NullPointerException e) {			
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return "";
			context.sendBroadcast(intent);			
			return "";			
		} catch (Exception ex) {
			ex.printStackTrace();			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return "";
			context.sendBroadcast(intent);			
			return "";
		}
	}

	/**
	 * 在背景作業開始執行網路連線
	 */
	@Override
	public String doInBackground(String... params) {
		// params is ignored; the context comes from the constructor.
		return getFloorInfoConnect(mContext);
	}
}
