/*
 * Sends a card's favourite-brand list to the POS service on a background thread. The constructor
 * stores card number, login ID, password and a brands string, and doInBackground calls
 * addMyFavoriteBrandsConnect. That method builds the tagged request and uses the same Triple-DES,
 * URL-encoded SOAP exchange. It reads T3900 and T3920 from each TransXML node and broadcasts the
 * outcome directly from the background thread. There is no onPostExecute override, so that
 * broadcast is the only way results reach the caller.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddMyFavoriteBrandsAsync extends AsyncTask<String, Void, Void>{
	public Context mContext = null;
	public String cardNumber = "";
	public String loginID = "";
	public String loginPassword = "";
	/**
	 * Appended verbatim after the fixed tags, so it must already be tag-formatted XML.
	 */
	public String brands = "";
	public String responseCode;
	public String errorMsg = "";
	
	public AddMyFavoriteBrandsAsync(Context context, String cardNumberIn, String loginIDIn, String loginPasswordIn, String brandsIn) {
		super();
		this.mContext = context;
		cardNumber = cardNumberIn;
		loginID = loginIDIn;
		loginPassword = loginPasswordIn;
		brands = brandsIn;
	}
	
	@Override
	public Void doInBackground(String... params) {
		// The varargs params are ignored; input comes from the constructor's fields.
		addMyFavoriteBrandsConnect(mContext, cardNumber, loginID, loginPassword, brands);
		return null;
	}
	
	private void addMyFavoriteBrandsConnect(Context context, String cardNumberIn, String loginIDIn, String loginPasswordIn, String brandsIn) {
		try {
			String requestXml;
			String responseXml;
			String regID = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			// This request sends login ID and password (0231, 0232) with channel L. It has no 4200
			// merchant tag, and the caller's brands XML comes last.
			requestXml = ConnectData.xmlTag("0100", "0300")
					+ ConnectData.xmlTag("0200", cardNumberIn)
					+ ConnectData.xmlTag("0230", "L") //通路別
					+ ConnectData.xmlTag("0231", loginIDIn)
					+ ConnectData.xmlTag("0232", loginPasswordIn)
					+ ConnectData.xmlTag("0279", regID)
					
					+ ConnectData.xmlTag("0300", "390001") 
					+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) 
					+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
					+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))
					+ ConnectData.xmlTag("5509", "A")
					+ brandsIn
					;

			// Exact-text envelope stripping, as in the request side; a reply envelope with
			// different text is passed on unstripped to URLDecoder.
			responseXml = TripleDESUtils.decode(URLDecoder.decode(HttpConnectUtils
					.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
							+ URLEncoder.encode(TripleDESUtils.encode("<Trans>" + requestXml + "</Trans>"), "utf-8")
							+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>")
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""),
					"utf-8"));

			XMLParser parser = new XMLParser();
			NodeList nodes = parser.getDomElement(responseXml).getElementsByTagName("TransXML");
	             
			// The last TransXML node wins; a missing or empty T3900 becomes "96" and counts as
			// failure.
			for(int i=0;i < nodes.getLength();i++) {
				Element e = (Element) nodes.item(i);
				responseCode = parser.getValue(e, "T3900");
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				
				String status3920 = parser.getValue(e, "T3920");
				if (status3920 != null && !status3920.equals("")) {
					errorMsg = status3920;
				}
			}
	             
			// If the reply has no TransXML node, responseCode is still null here, the equals call
			// throws NullPointerException, and the -2 branch reports it.
			Intent intent = new Intent();
			// Success uses its own action and extra key, while failures share
			// API_RESPONSE_CODE_FAILED with the code and message extras.
			if (responseCode.equals("00")) {
				intent.setAction("GET_ADD_MY_FAVORITE_RETURN_BS");
				intent.putExtra("GetAddMyFavoriteStatus", responseCode);
			} else {
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
			}
	             
			// With a null context nothing is broadcast, so the caller never learns the outcome.
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);

		} catch (ClientProtocolException e) {
			// The subclasses are caught ahead of IOException. Each branch sends the same fixed
			// message text with its own code appended in parentheses: -10, -11, -2, -4 or -1.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return;
			}
			context.sendBroadcast(intent);
		}
		
	}
}
