/*
 * Fetches one month of e-wallet usage history from the POS SOAP service on a background thread and
 * turns the reply into RedeemUsageHistoryItem objects. The constructor stores the request inputs,
 * and doInBackground passes them to checkEWalletObtainHistoryConnect. That method builds a tagged
 * XML body covering the first to last day of yearMonth, encrypts and URL-encodes it into a SOAP
 * envelope and posts it. It then reverses those steps on the reply and reads its TransXML
 * elements. The result code and server message are left in the public responseCode and errorMsg
 * fields, and any non-success code or exception is also broadcast with action
 * API_RESPONSE_CODE_FAILED.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EWalletObtainHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {
	public Context context;

	public String processingCode;
	public String ewalletAccount;
	/**
	 * Must be six digits in yyyyMM form, because "01" is appended and the result is parsed with
	 * yyyyMMdd; a value that fails to parse throws ParseException, which reaches the generic
	 * Exception branch and is reported as -1.
	 */
	public String yearMonth;
	/**
	 * Filled from T3900 of each TransXML element, so the last element wins; a missing or empty
	 * value is replaced by "96".
	 */
	public String responseCode;
	/**
	 * Starts empty and is overwritten only by non-empty T3920 text, so an earlier message survives
	 * a later element without one.
	 */
	public String errorMsg = "";

	public EWalletObtainHistoryAsync(Context context, String processingCode, String ewalletAccount, String yearMonth) {
		this.context = context;
		this.processingCode = processingCode;
		this.ewalletAccount = ewalletAccount;
		this.yearMonth = yearMonth;
	}

	@Override
	public ArrayList<RedeemUsageHistoryItem> doInBackground(String... arg0) {
		return checkEWalletObtainHistoryConnect(context, processingCode, ewalletAccount, yearMonth);
	}

	/**
	 * @return List型態的RedeemUsageHistoryItem物件陣列代表著回應的明細資料資訊，發生錯誤時為null
	 */
	private ArrayList<RedeemUsageHistoryItem> checkEWalletObtainHistoryConnect(Context context, String processingCode, String ewalletAccount, String yearMonth) {
		// Returned on every path that reaches the end of the try block; it stays empty when the
		// code is not "00" or no T5567 node exists, while null is reserved for exceptions and a
		// missing context.
		ArrayList<RedeemUsageHistoryItem> mailXML = new ArrayList<RedeemUsageHistoryItem>();

		try {			
			String queryDate1 = yearMonth + "01";

			// 計算該月份的最後一天
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date selectedTime = sdf.parse(queryDate1);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(selectedTime);
			// From the first of the month, adding one month reaches the first of the next month
			// and subtracting a day lands on the last day. A yearMonth such as "YYYY04" gives
			// "YYYY0401" and "YYYY0430", and February yields 28 or 29 as the calendar requires.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			String lastDay = sdf.format(calendar.getTime());

			String body = "";
			body = body + ConnectData.xmlTag("0100", "0100");
			body = body + ConnectData.xmlTag("0200", processingCode);
			body = body + ConnectData.xmlTag("0232", ewalletAccount);
			body = body + ConnectData.xmlTag("0300", "217601");
			body = body + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			body = body + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			body = body + ConnectData.xmlTag("1301", queryDate1);
			body = body + ConnectData.xmlTag("1302", lastDay);

			body = body + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			body = body + ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));

			body = body + ConnectData.xmlTag("5509", "A");

			// The <Trans> root must be added before encryption, and URL-encoding must follow
			// encryption, because the reply is undone in the mirror order below.
			body = TripleDESUtils.encode("<Trans>" + body + "</Trans>");
			body = URLEncoder.encode(body, "utf-8");

			body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Body>"
					+ "<ChiefPosService xmlns=\"http://pos-service.example/\">" + "<receiveData>" + body + "</receiveData>" + "</ChiefPosService>" + "</soap:Body>" + "</soap:Envelope>";

			String postReturn = HttpConnectUtils.HttpConnectAddSoap(body);

			// String.replace removes only an exact match, so the service's envelope must match
			// these literals character for character; otherwise the wrapper stays in the text
			// handed to URL-decoding and decryption.
			postReturn = postReturn.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			postReturn = postReturn.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			// Mirrors the request pipeline in reverse: URL-decode first, then decrypt, leaving
			// plain XML for the parser.
			postReturn = URLDecoder.decode(postReturn, "utf-8");

			postReturn = TripleDESUtils.decode(postReturn);

			XMLParser xmlParser = new XMLParser();
			Document doc = xmlParser.getDomElement(postReturn);

			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);

				responseCode = xmlParser.getValue(e, "T3900");
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				String Error = xmlParser.getValue(e, "T3920");
				if (Error != null && !Error.equals("")) {
					errorMsg = Error;
				}
				if (responseCode.equals("00")) // 查詢成功
				{
					int tempCount = 0;
					// The row count comes from all T5567 nodes in the whole document, and the same
					// index then selects the count-th T556701…T556713 child under the current
					// element, so rows line up by position.
					NodeList amountNodeList = doc.getElementsByTagName("T5567");
					tempCount = amountNodeList.getLength();
					if (tempCount > 0) {
						for (int count = 0; count < amountNodeList.getLength(); count++) {
							RedeemUsageHistoryItem ObjRedeemUsageHistoryItem = new RedeemUsageHistoryItem();
							String temp01 = xmlParser.getChildValue(e, "T556701", count);
							// Number formatting is applied only to non-empty text; null or "" is
							// stored unchanged. The same rule is used for T556707, T556708 and
							// T556709.
							if (temp01 != null && !temp01.equals("")) {
								temp01 = StringParser.formatTheNumber(temp01);
							}
							ObjRedeemUsageHistoryItem.setT556701(temp01);
							ObjRedeemUsageHistoryItem.setT556702(xmlParser.getChildValue(e, "T556702", count));
							ObjRedeemUsageHistoryItem.setT556703(xmlParser.getChildValue(e, "T556703", count));
							ObjRedeemUsageHistoryItem.setT556704(xmlParser.getChildValue(e, "T556704", count));
							ObjRedeemUsageHistoryItem.setT556705(xmlParser.getChildValue(e, "T556705", count));
							ObjRedeemUsageHistoryItem.setT556706(xmlParser.getChildValue(e, "T556706", count));
							String temp07 = xmlParser.getChildValue(e, "T556707", count);
							if (temp07 != null && !temp07.equals("")) {
								temp07 = StringParser.formatTheNumber(temp07);
							}
							ObjRedeemUsageHistoryItem.setT556707(temp07);
							String temp08 = xmlParser.getChildValue(e, "T556708", count);
							if (temp08 != null && !temp08.equals("")) {
								temp08 = StringParser.formatTheNumber(temp08);
							}
							ObjRedeemUsageHistoryItem.setT556708(temp08);
							String temp09 = xmlParser.getChildValue(e, "T556709", count);
							if (temp09 != null && !temp09.equals("")) {
								temp09 = StringParser.formatTheNumber(temp09);
							}
							ObjRedeemUsageHistoryItem.setT556709(temp09);
							ObjRedeemUsageHistoryItem.setT556710(xmlParser.getChildValue(e, "T556710", count));
							ObjRedeemUsageHistoryItem.setT556713(xmlParser.getChildValue(e, "T556713", count));
							mailXML.add(ObjRedeemUsageHistoryItem);
						}
					}
				}
			}

			// A non-"00" code is broadcast, but the method still returns the list, which is empty
			// in that case, unless the context is missing.
			if (!responseCode.equals("00")) {
				Intent in = new Intent();
				in.setAction("API_RESPONSE_CODE_FAILED");
				in.putExtra("ApiResponseCode", responseCode);
				in.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context no broadcast can be sent, so null is returned instead of the
				// list.
				if (context == null) {
					return null;
				}
				context.sendBroadcast(in);
			}

			return mailXML;
		// 網路錯誤時回傳錯誤代號
		} catch (NullPointerException e) {
			e.printStackTrace();
			
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-2");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-10");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-11");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-4");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-1");
			in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(in);
			return null;
		}
	}
}
