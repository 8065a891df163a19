/*
 * Asks a remote SOAP service for a member card's stored-value wallets and its discount coupons and
 * tickets, off the UI thread. The request is built as tagged XML, wrapped in Trans,
 * TripleDES-encoded, URL-encoded and placed inside a SOAP envelope; the response is unwrapped in
 * the reverse order and read with XMLParser. On response code "00" the wallets and coupons are
 * collected, and counts, points and promotion text are written to static fields in GlobalData and
 * MemberInfoData. Any failure is reported as an API_RESPONSE_CODE_FAILED broadcast carrying
 * ApiResponseCode and ApiResponseErrorMsg. The task returns the wallet list when isCashCoupon is
 * set and the coupon list otherwise, or null after an exception.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.custom_object.Wallet;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckBalanceAmountAsync extends AsyncTask<String, Void, ArrayList> {

	public Context mContext;
	public String cardNumber;
	public String logonPassword;
	public boolean isCashCoupon;
	public String type;
	/**
	 * Holds the last response code seen; it is public so callers can read it once the task has
	 * run, and it stays null until a response is parsed.
	 */
	public String errorCode;
	/**
	 * Starts empty and is overwritten only by a non-empty T3920 value.
	 */
	public String errorMsg = "";
	
    public CheckBalanceAmountAsync(Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String type) {    	
    	mContext = context;
   		this.cardNumber = cardNumber;
   		this.logonPassword = logonPassword;
   		this.isCashCoupon = isCashCoupon;
   		this.type = type;
    }
    
	@Override
	public ArrayList doInBackground(String... params) {
		
		return checkBalanceAmountConnect(mContext, cardNumber, logonPassword, isCashCoupon, type);
	}

	/**
	 * All work runs inside one try so that every failure ends in a broadcast and a null result
	 * rather than a thrown exception.
	 */
	private ArrayList checkBalanceAmountConnect(Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String type) {

		try {
			String transactionType = "0100";
			String tag10 = "1200";
			String tag11 = "1300";

			String requestStr = ConnectData.xmlTag("0100", transactionType) +
					ConnectData.xmlTag("0200", cardNumber) +
					ConnectData.xmlTag("0232", logonPassword) +
					ConnectData.xmlTag("0300", "207100") +
					ConnectData.xmlTag(tag10, ConnectData.getCurrentTimeString()) +
					ConnectData.xmlTag(tag11, ConnectData.getCurrentDateString()) +
					ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
					ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)) +
					ConnectData.xmlTag("5509", "A");

			// The tags must be wrapped in Trans before encoding, because the whole wrapped string
			// is what gets encrypted.
			requestStr = "<Trans>" + requestStr + "</Trans>";
			requestStr = TripleDESUtils.encode(requestStr);

			// URL-encoding runs after encryption so the ciphertext can sit as plain text inside
			// the receiveData element.
			requestStr = URLEncoder.encode(requestStr, "utf-8");

			String newRequestStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body>" +
					"<ChiefPosService xmlns=\"http://service.example/\">" +
					"<receiveData>" + requestStr + "</receiveData>" +
					"</ChiefPosService>" +
					"</soap:Body>" +
					"</soap:Envelope>";

			String result = HttpConnectUtils.HttpConnectAddSoap(newRequestStr);

			// Strip the SOAP envelope around the encrypted payload
			String[] removeXmls = {"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
					"<ChiefPosServiceResponse xmlns=\"http://service.example/\"><ChiefPosServiceResult>",
					"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>"};
			// The envelope is removed by exact text match, so a response that differs in attribute
			// order or whitespace keeps its wrapper and reaches the decoders unchanged.
			for (String extraStr : removeXmls) {
				result = result.replace(extraStr, "");
			}
			// Decoding reverses the request steps in the opposite order: URL-decode first, then
			// TripleDES-decode.
			result = URLDecoder.decode(result, "utf-8");
			result = TripleDESUtils.decode(result);

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(result); // getting DOM element

			NodeList list = doc.getElementsByTagName("TransXML");

			ArrayList discountCouponArr = new ArrayList();
			ArrayList cashCouponArr = new ArrayList();

			// errorCode is reassigned on every pass, so when several TransXML elements arrive, the
			// last one decides success or failure.
			for (int k = 0; k < list.getLength(); k++) {

				Element e = (Element) list.item(k);
				String responseCode = parser.getValue(e, "T3900");
				errorCode = responseCode;

				String ctag92 = parser.getValue(e, "T3920");
				if (ctag92 != null && !ctag92.equals("")) {
					errorMsg = ctag92;
				}

				// Lists and GlobalData totals are filled only for "00"; for any other code, both
				// lists stay empty.
				if (responseCode.equals("00")) {

					MemberInfoData.dynamicCardNumber = parser.getValue(e, "T0200");

					// 儲值票卷
					NodeList postCouponList = doc.getElementsByTagName("T5538");

					boolean t5538HasBalance = false;
					if (postCouponList.getLength() > 0) {

						// Index i selects the i-th occurrence of each child tag, so the values for
						// one wallet are taken from the same position in every tag list.
						for (int i = 0; i < postCouponList.getLength(); i++) {

							Wallet wallet = new Wallet();

							String card = parser.getChildValue(e, "T553801", i);
							String avilable_date = parser.getChildValue(e, "T553802", i);
							String id = parser.getChildValue(e, "T553803", i);
							String name = parser.getChildValue(e, "T553804", i);
							String topup_qty = parser.getChildValue(e, "T553805", i);
							String redeem_qty = parser.getChildValue(e, "T553806", i);
							String balance = parser.getChildValue(e, "T553807", i);
							String date = parser.getChildValue(e, "T553808", i);
							String code = parser.getChildValue(e, "T553809", i);
							String redeemed_point = parser.getChildValue(e, "T553810", i);
							String redeemed_money = parser.getChildValue(e, "T553811", i);
							String detail = parser.getChildValue(e, "T553812", i);
							String walletType = parser.getChildValue(e, "T553813", i);
							String type_name = parser.getChildValue(e, "T553814", i);

							String check_code = parser.getChildValue(e, "T553821", i);
							String recycle_status = parser.getChildValue(e, "T553822", i);

							wallet.setCard(card);
							wallet.setAvilableDate(avilable_date);
							wallet.setId(id);
							wallet.setName(name);
							wallet.setTopup_qty(topup_qty);
							wallet.setRedeem_qty(redeem_qty);
							// Integer.parseInt throws NumberFormatException on an empty or missing
							// value; the generic catch turns that into code "-1" and a null
							// result.
							wallet.setBalance(Integer.parseInt(balance));
							wallet.setDate(date);
							wallet.setCode(code);
							wallet.setRedeemed_point(Integer.parseInt(redeemed_point));
							wallet.setRedeemed_money(Integer.parseInt(redeemed_money));
							wallet.setDetail(detail);
							wallet.setType(walletType);
							wallet.setType_name(type_name);
							wallet.setCheck_code(check_code);
							wallet.setRecycle_status(recycle_status);

							cashCouponArr.add(wallet);

							if (wallet.getBalance() > 0) {

								t5538HasBalance = true;
							}
						}
					}

					// 假如T5538沒有現金券，就要顯示"0", 否則XX.
					if (t5538HasBalance) {

						GlobalData.cashCouponCount = postCouponList.getLength();
					}
					else {

						GlobalData.cashCouponCount = 0;
					}

					// 優惠券/護照/票卷
					NodeList discountAndTickList = doc.getElementsByTagName("T5549");

					if (discountAndTickList.getLength() > 0) {

						for (int i = 0; i < discountAndTickList.getLength(); i++) {

							// 優惠劵/護照/票卷類別
							String tickType = parser.getChildValue(e, "T554907", i);

							DiscountCouponItem item = new DiscountCouponItem();
							item.setT554901(parser.getChildValue(e, "T554901", i));
							item.setT554902(parser.getChildValue(e, "T554902", i));

							String valid_date_s = parser.getChildValue(e, "T554903", i);
							// Date fields go through formatTheNumber only when present; null or
							// empty values are stored unchanged.
							if (valid_date_s != null && !valid_date_s.equals("")) {
								valid_date_s = StringParser.formatTheNumber(valid_date_s);
							}
							item.setT554903(valid_date_s);

							String valid_date_e = parser.getChildValue(e, "T554904", i);
							if (valid_date_e != null && !valid_date_e.equals("")) {
								valid_date_e = StringParser.formatTheNumber(valid_date_e);
							}
							item.setT554904(valid_date_e);

							String post_date = parser.getChildValue(e, "T554905", i);
							if (post_date != null && !post_date.equals("")) {
								post_date = StringParser.formatTheNumber(post_date);
							}
							item.setT554905(post_date);
							item.setT554906(parser.getChildValue(e, "T554906", i));
							item.setT554907(parser.getChildValue(e, "T554907", i));
							item.setT554908(parser.getChildValue(e, "T554908", i));
							item.setT554909(parser.getChildValue(e, "T554909", i));
							item.setT554910(parser.getChildValue(e, "T554910", i));
							item.setT554911(parser.getChildValue(e, "T554911", i));
							item.setT554912(parser.getChildValue(e, "T554912", i));
							item.setT554913(parser.getChildValue(e, "T554913", i));
							item.setT554914(parser.getChildValue(e, "T554914", i));
							item.setT554915(parser.getChildValue(e, "T554915", i));
							item.setT554916(parser.getChildValue(e, "T554916", i));
							item.setT554917(parser.getChildValue(e, "T554917", i));
							item.setT554918(parser.getChildValue(e, "T554918", i));
							item.setT554922(parser.getChildValue(e, "T554922", i));

							item.setT554930(parser.getChildValue(e, "T554930", i));
							item.setT554931(parser.getChildValue(e, "T554931", i));
							item.setT554936(parser.getChildValue(e, "T554936", i));
							item.setT554937(parser.getChildValue(e, "T554937", i));
							item.setT554938(parser.getChildValue(e, "T554938", i));

							item.setT554950(parser.getChildValue(e, "T554950", i));

							// With type "2", only items whose T554907 equals "2" are kept; a null
							// or empty type keeps every item.
							if (type != null && !type.equals("")) {
								// 根據 type 顯示票劵
								if (tickType.equals(type)) {

									discountCouponArr.add(item);
								}
							}
							else {

								discountCouponArr.add(item);
							}
						}
					}

					// Counts every T5549 entry, including items dropped by the type filter.
					GlobalData.totalDiscountCouponAndTicketsCount = discountAndTickList.getLength();

					// 還原折抵點數
					NodeList couponItemList = doc.getElementsByTagName("T5532");

					// Sums the T553204 values across all entries and skips empty ones; for
					// example, "10", "" and "5" give 15.
					int checkPoint = 0;
					if (couponItemList.getLength() > 0) {

						for (int p = 0; p < couponItemList.getLength(); p++) {

							String point = parser.getChildValue(e, "T553204", p);

							if (point != null && !point.equals("")) {

								checkPoint += Integer.valueOf(StringParser.formatTheNumber(point));
							}
						}
					}

					GlobalData.checkPoint = checkPoint;

					// 會員優惠
					String promotionMessage = "";
					// Non-empty messages are joined with a blank line after each; for example, "A"
					// and "B" give "A\n\nB\n\n".
					NodeList postMemberPromotionMessageList = doc.getElementsByTagName("T5572");
					if (postMemberPromotionMessageList.getLength() > 0) {

						for (int i = 0; i < postMemberPromotionMessageList.getLength(); i++) {

							String memberMessage = parser.getChildValue(e, "T5572", i);

							if (memberMessage != null && !memberMessage.equals("")) {
								promotionMessage += (memberMessage + "\n\n");
							}
						}
					}
					GlobalData.MemberPromotionMessage = promotionMessage;
				}
			}

			// A response with no T3900 at all is treated as code "96" and broadcast as a failure.
			if (errorCode == null || errorCode.equals("")) {

				errorCode = "96";

				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				intent.putExtra("ApiResponseCode", errorCode);

				// Without a context no broadcast can be sent, so the method returns null and
				// discards both lists.
				if(context == null) {
					return null;
				}
				context.sendBroadcast(intent);
			}
			else if (!errorCode.equals("00")) {

				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				intent.putExtra("ApiResponseCode", errorCode);

				if(context == null) {
					return null;
				}
				context.sendBroadcast(intent);
			}

			// The same request serves two screens; only the chosen list is returned and the other
			// is dropped.
			if (isCashCoupon) {

				return cashCouponArr;
			}
			else {

				return discountCouponArr;
			}
		}
		catch (ClientProtocolException e) {

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if(context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		}
		catch (SocketTimeoutException e) {

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if(context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		}
		catch (NullPointerException e){

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if(context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		}
		catch (IOException e) {

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if(context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		}
		catch (Exception e) {

			e.printStackTrace();

			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");

			if(context == null) {
				return null;
			}
			context.sendBroadcast(intent);
		}

		// Reached only after a caught exception when a broadcast was sent, so callers always get
		// null on error.
		return null;
	}
}
