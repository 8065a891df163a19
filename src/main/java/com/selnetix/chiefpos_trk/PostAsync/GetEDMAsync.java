/*
 * Fetches a list of EDMInfoItem records from the ChiefPosService SOAP endpoint on a background
 * thread. doInBackground passes the stored context to appCentificationConnect, which does the
 * whole round trip. It builds tagged request fields and wraps them in <Trans>, then
 * TripleDES-encodes and URL-encodes them into a SOAP envelope. It strips the reply envelope,
 * URL-decodes, TripleDES-decodes and parses the result as XML. Each TransXML node's T3900 status
 * decides whether T5553 entries are read, and any non-"00" status or thrown exception is reported
 * in an API_RESPONSE_CODE_FAILED broadcast carrying a code and a message.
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
import com.selnetix.chiefpos_trk.InfoItem.EDMInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetEDMAsync extends AsyncTask<String, Void, ArrayList<EDMInfoItem>>{
	/**
	 * Supplies the device and merchant fields of the request and sends failure broadcasts; when it
	 * is null, failures return null with no broadcast.
	 */
	public Context mContext;
	/**
	 * Holds the last non-empty T3920 text seen, and stays "" when no node supplies one, so a
	 * failure broadcast can carry an empty message.
	 */
	public String errorMsg = "";
	/**
	 * T3900 status of the most recently processed TransXML node, written on the background thread.
	 */
	public String responseCode;
	/**
	 * 建構子
	 */
	public GetEDMAsync(Context context){
		this.mContext = context;
	}
	
	/**
	 * 取得EDM資訊連線
	 */
	private ArrayList<EDMInfoItem> appCentificationConnect(Context context){
		try {
			// Each xmlTag call appends one tagged field. The fixed values are sent unchanged on
			// every call; only time, date, device id and merchant id vary.
			String xml = ConnectData.xmlTag("0100","0300");
			xml += ConnectData.xmlTag("0300","275400");
			xml += ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString());
			xml += ConnectData.xmlTag("1300",ConnectData.getCurrentDateString());
			xml += ConnectData.xmlTag("4100",ConnectData.getUDID(context));
			xml += ConnectData.xmlTag("4200",ConnectData.getShowMerchantID(context));
			xml += ConnectData.xmlTag("5509", "A");
			
			// The request is "<Trans>...</Trans>", TripleDES-encoded, then URL-encoded as UTF-8,
			// so it can sit inside receiveData as plain text.
			String httpResult = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"+ URLEncoder.encode(TripleDESUtils.encode("<Trans>"+xml+"</Trans>"),"utf-8") +"</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
	        // The envelope is removed by exact literal replacement. If the reply's header differs
	        // in any character, such as attribute order, nothing is removed and the whole reply
	        // goes on to decoding.
	        httpResult = httpResult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
	        httpResult = httpResult.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
						
			// Decoding reverses the request steps: URL-decode first, then TripleDES-decode, giving
			// the plain XML the parser reads.
			String xmlResult = URLDecoder.decode(httpResult,"utf-8");
			xmlResult = TripleDESUtils.decode(xmlResult);
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xmlResult); // getting DOM element
			
			// 取得結果Node
			NodeList nodeList = doc.getElementsByTagName("TransXML");
			// Items from all TransXML nodes go into one list, which comes back empty when no node
			// reports "00" or no T5553 exists.
			ArrayList<EDMInfoItem> edmInfoList = new ArrayList<EDMInfoItem>();
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element e = (Element) nodeList.item(i);
				
				// 判斷是否成功
				responseCode = parser.getValue(e, "T3900"); // Status 
				
				if(responseCode != null && responseCode.equals("00")){
					// The T5553 count is taken over the whole document, while index i2 picks the
					// matching T555301/03/04/05 child values under e. checkStringNotNull runs on
					// each value before it is stored.
					NodeList nlT5553 = doc.getElementsByTagName("T5553");
					if(nlT5553.getLength()>0){
						for (int i2 = 0; i2 < nlT5553.getLength(); i2++) {
							EDMInfoItem edmInfo = new EDMInfoItem();
							String T555301 = parser.getChildValue(e, "T555301", i2);
							String T555303 = parser.getChildValue(e, "T555303", i2);
							String T555304 = parser.getChildValue(e, "T555304", i2);
							String T555305 = parser.getChildValue(e, "T555305", i2);
							T555301 = StringCheck.checkStringNotNull(T555301);
							T555303 = StringCheck.checkStringNotNull(T555303);
							T555304 = StringCheck.checkStringNotNull(T555304);
							T555305 = StringCheck.checkStringNotNull(T555305);
							edmInfo.setT555301(T555301);
							edmInfo.setT555303(T555303);
							edmInfo.setT555304(T555304);
							edmInfo.setT555305(T555305);
							
							Element eT5553 = (Element) nlT5553.item(i2);
							// As above, the loop bound is the document-wide T555302 count, but
							// values are read under eT5553 at index i3. Null or empty values are
							// skipped, and setT555302 is never called when the document has no
							// T555302 at all.
							NodeList nlT555302 = doc.getElementsByTagName("T555302");
							if(nlT555302.getLength()>0){
								ArrayList<String> T555302List = new ArrayList<String>();
								for (int i3 = 0; i3 < nlT555302.getLength(); i3++) {
									String T555302 = parser.getChildValue(eT5553, "T555302", i3);
									if(T555302!=null && !T555302.equals("")){
										T555302List.add(T555302);
									}
								}
								edmInfo.setT555302(T555302List);
							}
							edmInfoList.add(edmInfo);
						}
					}
				}
				
				// 取得ErrorMsg
				String T3920 = parser.getValue(e, "T3920"); 
				// Only a non-empty T3920 overwrites errorMsg, so a later node without text keeps
				// an earlier node's message.
				if (T3920 != null && !T3920.equals("")) {
					errorMsg = T3920;
				}
				
				// 處理失敗資訊
				if (!responseCode.equals("00")) {
					// A broadcast is sent for each failing node. With a null context the method
					// returns null at once, discarding items already collected.
					Intent intent = new Intent();
					intent.setAction("API_RESPONSE_CODE_FAILED");
					intent.putExtra("ApiResponseCode", responseCode);
					intent.putExtra("ApiResponseErrorMsg", errorMsg);
					if(context==null) return null;
					context.sendBroadcast(intent);
				}
			}
					
			return edmInfoList;
		} catch (ClientProtocolException e) {
			// Handler order matters: ClientProtocolException and SocketTimeoutException both
			// extend IOException, so they come first to get codes -10 and -11. IOException gets
			// -4, NullPointerException -2 and anything else -1, and every path returns null.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return null;
			context.sendBroadcast(intent);	
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return null;
			context.sendBroadcast(intent);			
			return null;
		} catch (IOException e) {			
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return null;
			context.sendBroadcast(intent);			
			return null;			
		} catch (NullPointerException e) {			
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return null;
			context.sendBroadcast(intent);			
			return null;			
		} catch (Exception ex) {
			ex.printStackTrace();			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context==null) return null;
			context.sendBroadcast(intent);			
			return null;
		}
	}

	/**
	 * 在背景作業開始執行網路連線
	 */
	@Override
	public ArrayList<EDMInfoItem> doInBackground(String... params) {
		// params is ignored; the context comes from the constructor.
		return appCentificationConnect(mContext);
	}
}
