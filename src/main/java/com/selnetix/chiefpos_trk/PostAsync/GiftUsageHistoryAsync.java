/*
 * Runs a gift card usage-history query in the background and returns the records as
 * GiftUsageHistoryItem objects. The constructor stores the context, card number, password and
 * transaction reference. doInBackground hands them to checkGiftUsageHistoryConnect, which builds a
 * tagged request, encodes it into a SOAP envelope, posts it, then strips and decodes the reply and
 * parses each record. Failures go out as an API_RESPONSE_CODE_FAILED broadcast carrying a code and
 * a message. A non-"00" reply code with a context still returns the list, while every exception
 * returns null.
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
import com.selnetix.chiefpos_trk.InfoItem.GiftUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *     查詢禮物卡使用紀錄
 */
public class GiftUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<GiftUsageHistoryItem>>{
    /**
     * The background call fills these in for the holder of the task to read. Only errorMsg starts
     * as an empty string; responseCode starts as null.
     */
    public String responseCode, errorMsg = "";
    public Context mContext;
    public String transactionRef, cardNumber, loginPassword;

    /**
     * These fields are the only input to the request.
     */
    public GiftUsageHistoryAsync(Context context, String cardNo, String pwd, String trRef) {
        mContext = context;
        cardNumber = cardNo;
        loginPassword = pwd;
        transactionRef = trRef;
    }

    /**
     * The varargs given to execute are not used.
     */
    @Override
    public ArrayList<GiftUsageHistoryItem> doInBackground(String... params) {
        return checkGiftUsageHistoryConnect(mContext, cardNumber, loginPassword, transactionRef);
    }

    /**
     * Builds, sends and parses the request. It returns the item list, or null when an exception
     * occurs or when a failure code arrives with no context.
     */
    private ArrayList<GiftUsageHistoryItem> checkGiftUsageHistoryConnect(Context context, String cardNo, String loginPw, String tranRef){
        try {
            // Tag/value pairs are concatenated in this fixed order. Card number, password and
            // tranRef come from the caller. Time, date, device id and merchant id are read at the
            // moment of the call.
            String GiftUsageHistoryData = ConnectData.xmlTag("0100", "0300") +
                    ConnectData.xmlTag("0200", cardNo) +
                    ConnectData.xmlTag("0232", loginPw) +
                    ConnectData.xmlTag("0300", "249071") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("1304", tranRef) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
                    ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context)) +
                    ConnectData.xmlTag("5509", "A");

            String soapStart =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>";

            String soapEnd =
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            // The payload is wrapped in <Trans>, Triple-DES encoded, then URL-encoded before it is
            // placed inside receiveData.
            String soapRequest = soapStart + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + GiftUsageHistoryData + "</Trans>"), "utf-8") + soapEnd;
            String SoapResponse = HttpConnectUtils.HttpConnectAddSoap(soapRequest);

            String head =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>";
            String tail =
                    "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
            // The envelope is removed by exact text replacement, so it only comes off when the
            // server's markup matches these strings character for character, including namespace
            // order. Any leftover markup is passed on to the decode step.
            SoapResponse = SoapResponse.replace(head, "");
            SoapResponse = SoapResponse.replace(tail, "");
            // Reverses the request steps in the opposite order: URL-decode first, then Triple-DES
            // decode, giving the plain XML parsed below.
            String response = TripleDESUtils.decode(URLDecoder.decode(SoapResponse, "utf-8"));

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response);
            // Each TransXML element is read in turn, so responseCode ends up holding the value
            // from the last element.
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<GiftUsageHistoryItem> itemList = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");

                // A missing or empty T3900 becomes "96". That fails the "00" test and takes the
                // broadcast path below.
                if(responseCode == null || responseCode.equals("")){
                    responseCode = "96";
                }
                // errorMsg keeps its earlier value when T3920 is empty, so a later element without
                // a message does not clear it.
                String errorCode = parser.getValue(e, "T3920");
                if(errorCode != null && !errorCode.equals("")){
                    errorMsg = errorCode;
                }

                if(responseCode.equals("00")) {
                    // The record count comes from T5579 elements in the whole document, but each
                    // field is read from the current element e at index j. For example, three
                    // T5579 elements give j = 0, 1, 2 and three items.
                    NodeList T5579 = doc.getElementsByTagName("T5579");
                    if (T5579.getLength() > 0) {
                        for (int j = 0; j < T5579.getLength(); j++) {
                            GiftUsageHistoryItem item = new GiftUsageHistoryItem();
                            item.setT557901(parser.getChildValue(e, "T557901", j));
                            item.setT557902(parser.getChildValue(e, "T557902", j));
                            // Amounts go through StringParser.formatTheNumber only when non-empty.
                            // Null or empty values are stored unchanged.
                            String amt = parser.getChildValue(e, "T557903", j);
                            if(amt != null && !amt.equals("")){
                                amt = StringParser.formatTheNumber(amt);
                            }
                            item.setT557903(amt);
                            item.setT557904(parser.getChildValue(e, "T557904", j));
                            item.setT557905(parser.getChildValue(e, "T557905", j));
                            item.setT557906(parser.getChildValue(e, "T557906", j));
                            item.setT557907(parser.getChildValue(e, "T557907", j));
                            item.setT557908(parser.getChildValue(e, "T557908", j));
                            item.setT557909(parser.getChildValue(e, "T557909", j));
                            item.setT557910(parser.getChildValue(e, "T557910", j));
                            String vAmt = parser.getChildValue(e, "T557911", j);
                            if(vAmt != null && !vAmt.equals("")){
                                vAmt = StringParser.formatTheNumber(vAmt);
                            }
                            item.setT557911(vAmt);
                            item.setT557912(parser.getChildValue(e, "T557912", j));
                            item.setT557913(parser.getChildValue(e, "T557913", j));

                            itemList.add(item);
                        }
                    }
                }
            }

            // If no TransXML element was present, responseCode is still null here. This call then
            // throws NullPointerException, which the first catch reports as -2.
            if(!responseCode.equals("00")){
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a context nothing can be broadcast, so the method returns null instead
                // of the list.
                if(context == null){
                    return null;
                } else {
                    context.sendBroadcast(intent);
                }
            }
            // The list is empty when the code was "00" but no T5579 element was found.
            return itemList;

        } catch(NullPointerException e){
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            // The message text is fixed; only the code in parentheses at its end differs between
            // the catch blocks.
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            } else {
                context.sendBroadcast(intent);
            }

            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            } else {
                context.sendBroadcast(intent);
            }

            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            } else {
                context.sendBroadcast(intent);
            }

            return null;
        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            } else {
                context.sendBroadcast(intent);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            } else {
                context.sendBroadcast(intent);
            }

            return null;
        }
    }
}
