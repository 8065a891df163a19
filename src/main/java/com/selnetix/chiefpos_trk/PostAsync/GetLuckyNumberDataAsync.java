/*
 * Builds a tagged request from a card number, an acquirer code and device and merchant values,
 * wraps it in a SOAP envelope and sends it off the main thread. The reply is unwrapped, decrypted
 * and parsed, and its result code is checked. Only a "00" result returns the raw SOAP reply. Any
 * other result and every exception instead broadcast an API_RESPONSE_CODE_FAILED intent carrying a
 * code and a message, and the call returns an empty string.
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

/**
 * The inputs are fixed in the constructor because doInBackground ignores its varargs; the public
 * fields also hold the last result for callers.
 */
public class GetLuckyNumberDataAsync extends AsyncTask<String, Void, String> {
	public Context context;
	public String response;
	/**
	 * Null until a reply is parsed; it then holds the T3900 value of the last TransXML element
	 * read.
	 */
	public String responseCode;
	/**
	 * Keeps the last non-empty T3920 text seen, so a later element with an empty message does not
	 * erase an earlier one.
	 */
	public String errorMessage = "";
	public String cardNumber;
	public String acquirerCode;
	
	public GetLuckyNumberDataAsync(Context context, String cardNumber, String acquirerCode) {
		this.context = context;
		this.cardNumber = cardNumber;
		this.acquirerCode = acquirerCode;
	}

	private String getLuckyNumberConnect(Context context, String cardNumber, String acquirerCode) {
		try {
			// Each xmlTag pairs a fixed tag with a value, and the pieces are joined in this order.
			// The result is wrapped in Trans, encrypted with TripleDESUtils, then URL-encoded so
			// it can sit inside receiveData.
			String Data = ConnectData.xmlTag("0100", "0100") +
					ConnectData.xmlTag("0200", cardNumber) +
					ConnectData.xmlTag("0232", acquirerCode) +
					ConnectData.xmlTag("0300", "207100") +
					ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
					ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
					ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
					ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)) +
					ConnectData.xmlTag("5509", "A");
			
			// The raw SOAP response is kept and returned on success
			response = HttpConnectUtils.HttpConnectAddSoap(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope " +
							"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
							"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
							"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
							"<soap:Body>" +
							"<ChiefPosService xmlns=\"http://selnetix.com/\">" +
							"<receiveData>" +
							URLEncoder.encode(TripleDESUtils.encode("<Trans>" + Data + "</Trans>"),"utf-8") +
							"</receiveData>" +
							"</ChiefPosService>" +
							"</soap:Body>" +
							"</soap:Envelope>");
			// Removes the exact envelope text around ChiefPosServiceResult by string match. If the
			// server's prefix differs even by attribute order, nothing is removed and the decode
			// below gets the whole envelope.
			String decodedResponse = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
			"<soap:Body>" +
			"<ChiefPosServiceResponse xmlns=\"http://selnetix.com/\">" +
			"<ChiefPosServiceResult>", "")
			.replace("</ChiefPosServiceResult>" +
			"</ChiefPosServiceResponse>" +
			"</soap:Body>" +
			"</soap:Envelope>", "");
			
			// Undoes the request encoding in reverse order: URL-decode first, then decrypt.
			decodedResponse = TripleDESUtils.decode(
					URLDecoder.decode(decodedResponse
					,"utf-8"));

			XMLParser parser = new XMLParser();

			Document doc = parser.getDomElement(decodedResponse);

			NodeList nl = doc.getElementsByTagName("TransXML");

			for(int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);

				// Returns on the first element whose code is "00". Otherwise the loop keeps going,
				// so responseCode ends as the last element's value.
				responseCode = parser.getValue(e, "T3900");
				if(responseCode != null && responseCode.equals("00")) {
					return response;
				}
				String tempErrorMessage = parser.getValue(e, "T3920");
				if(tempErrorMessage != null && !tempErrorMessage.equals("")) {
					errorMessage = tempErrorMessage;
				}
			}
			// If no TransXML element was found, responseCode is still null here. The resulting
			// NullPointerException is caught below and reported as -2.
			if (!responseCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMessage);
				// With a context the failure is broadcast and control falls through to the final
				// return; without one it returns at once, so both paths yield "".
				if (context != null) {
					context.sendBroadcast(intent);
				} else {
					return "";
				}
			}
		} catch (ClientProtocolException e) {
			// SocketTimeoutException and ClientProtocolException are IOException subclasses, so
			// they must be caught before IOException to get their own codes (-11, -10) instead of
			// -4.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			} else {
				return "";
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			} else {
				return "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			} else {
				return "";
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			} else {
				return "";
			}
		}
		// Reached after any broadcast failure, so callers see "" for every non-success outcome.
		return "";
	}

	/**
	 * Runs on the AsyncTask worker thread; the returned string goes to onPostExecute, which this
	 * class does not override.
	 */
	@Override
	public String doInBackground(String... params) {
		return getLuckyNumberConnect(context, cardNumber, acquirerCode);
	}

}
