/*
 * Queries the server, on a background thread, for the usage records of one coupon on one card, and
 * turns the reply into a list of CouponUsageHistoryItem. The constructor stores the card number,
 * coupon number and request date. doInBackground hands them to checkCouponUsageHistoryConnect,
 * which builds numbered XML fields and passes them through TripleDESUtils.encode and URL encoding
 * into a SOAP envelope. It posts the envelope, strips the reply envelope, decodes the result and
 * parses it with XMLParser. A result code other than "00", or any caught exception, is reported by
 * broadcasting API_RESPONSE_CODE_FAILED with a code and message, and responseCode and errorMsg
 * stay readable on the instance afterwards.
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
import com.selnetix.chiefpos_trk.InfoItem.CouponUsageHistoryItem;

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
 * 程式含意：查詢優惠券使用記錄
 */
public class CouponUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<CouponUsageHistoryItem>>
{
    /**
     * The request uses this context to look up the device id and member merchant id, and failures
     * are broadcast through it; when it is null, every failure path returns null without
     * broadcasting.
     */
    public Context         mContext;
    /**
     * Set from T3900 of each TransXML element in turn, so after the loop it holds the last
     * element's value.
     */
    public String          responseCode;
    public String          cardNumber;
    public String          couponNumber;
    public String          requestDate;
    /**
     * Starts empty and is overwritten only by a non-empty T3920, so a reply without T3920
     * broadcasts an empty message.
     */
    public String          errorMsg = "";

    public CouponUsageHistoryAsync(Context mContext, String cardNumber, String couponNumber, String requestDate)
    {
        this.mContext       = mContext;
        this.cardNumber     = cardNumber;
        this.couponNumber   = couponNumber;
        this.requestDate    = requestDate;
    }

    /**
     * arg0 is ignored; all inputs come from the fields set by the constructor.
     */
    @Override
    public ArrayList<CouponUsageHistoryItem> doInBackground(String... arg0)
    {
        return checkCouponUsageHistoryConnect(mContext, cardNumber, couponNumber, requestDate);
    }

    /**
     * Returns the items gathered while the code is "00". With another code it broadcasts the
     * failure and still returns the list, or null if mContext is null. Every caught exception
     * returns null.
     */
    private ArrayList<CouponUsageHistoryItem> checkCouponUsageHistoryConnect(Context mContext, String cardNumber, String couponNumber, String requestDate)
    {
        try
        {
            // The card number, coupon number and request date fill tags 0200, 0232 and 1304. The
            // remaining tags take fixed values, the current time and date, and ConnectData lookups
            // that need mContext.
            String sXmlData =
                    ConnectData.xmlTag("0100", "0100") +
                            ConnectData.xmlTag("0200", cardNumber) +
                            ConnectData.xmlTag("0232", couponNumber) +
                            ConnectData.xmlTag("0300", "200173") +
                            ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                            ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                            ConnectData.xmlTag("1304", requestDate) +
                            ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) +
                            ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(mContext)) +
                            ConnectData.xmlTag("5509", "A");

            // Despite its name this holds the SOAP request body; the encoded payload is
            // URL-encoded as UTF-8 so it can sit as text inside receiveData.
            String Url = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://pos-service.example/\">" +
                    "<receiveData>" +
                    URLEncoder.encode(TripleDESUtils.encode("<Trans>" + sXmlData + "</Trans>"), "utf-8") +
                    "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            // The reply is unwrapped by literal string replacement, so the server's envelope
            // prefix and suffix must match these strings character for character. If they do not,
            // the leftover markup is passed on to the decoding below.
            String checkResult = HttpConnectUtils.HttpConnectAddSoap(Url).replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<soap:Body>" +
                    "<ChiefPosServiceResponse xmlns=\"http://pos-service.example/\">" +
                    "<ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // Undoes the request encoding in reverse order: URL-decode first, then
            // TripleDESUtils.decode, giving the plain XML for the parser.
            checkResult = TripleDESUtils.decode(URLDecoder.decode(checkResult, "utf-8"));
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(checkResult);
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<CouponUsageHistoryItem> items = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                // A missing or empty T3900 is treated as code "96", so the check below routes it
                // to the failure broadcast.
                if(responseCode == null || responseCode.equals(""))
                {
                    responseCode = "96";
                }

                String erm = parser.getValue(e, "T3920");
                if(erm != null && !erm.equals(""))
                {
                    errorMsg = erm;
                }

                // Records are read only while the current element reports "00".
                if(responseCode.equals("00"))
                {
                    // The number of T5549 blocks is counted across the whole document, and each
                    // count index j is passed to getChildValue for every field name. For example,
                    // two blocks give j = 0 and 1, and so two items.
                    NodeList T5549 = doc.getElementsByTagName("T5549");
                    if(T5549.getLength() > 0)
                    {
                        for (int j = 0; j < T5549.getLength(); j++)
                        {
                            CouponUsageHistoryItem item = new CouponUsageHistoryItem();
                            item.setT554901(parser.getChildValue(e, "T554901", j));
                            item.setT554902(parser.getChildValue(e, "T554902", j));

                            // The three amount fields T554903, T554904 and T554905 go through
                            // StringParser.formatTheNumber only when they are non-empty; null or
                            // empty values are stored as they are.
                            String CouponRemainValue = parser.getChildValue(e, "T554903", j);
                            if(CouponRemainValue != null && !CouponRemainValue.equals(""))
                            {
                                CouponRemainValue = StringParser.formatTheNumber(CouponRemainValue);
                            }
                            item.setT554903(CouponRemainValue);

                            String UseValue = parser.getChildValue(e, "T554904", j);
                            if(UseValue != null && !UseValue.equals(""))
                            {
                                UseValue = StringParser.formatTheNumber(UseValue);
                            }
                            item.setT554904(UseValue);

                            String RemainValue = parser.getChildValue(e, "T554905", j);
                            if(RemainValue != null && !RemainValue.equals(""))
                            {
                                RemainValue = StringParser.formatTheNumber(RemainValue);
                            }
                            item.setT554905(RemainValue);

                            item.setT554906(parser.getChildValue(e, "T554906", j));
                            item.setT554907(parser.getChildValue(e, "T554907", j));
                            item.setT554908(parser.getChildValue(e, "T554908", j));
                            item.setT554909(parser.getChildValue(e, "T554909", j));
                            item.setT554910(parser.getChildValue(e, "T554910", j));
                            item.setT554911(parser.getChildValue(e, "T554911", j));
                            item.setT554912(parser.getChildValue(e, "T554912", j));
                            item.setT554913(parser.getChildValue(e, "T554913", j));
                            item.setT554914(parser.getChildValue(e, "T554914", j));
                            item.setT554915(parser.getChildValue(e, "T554915", j));
                            item.setT554916(parser.getChildValue(e, "T554916", j));
                            item.setT554917(parser.getChildValue(e, "T554917", j));
                            item.setT554918(parser.getChildValue(e, "T554918", j));
                            item.setT554922(parser.getChildValue(e, "T554922", j));
                            item.setT554930(parser.getChildValue(e, "T554930", j));
                            item.setT554931(parser.getChildValue(e, "T554931", j));
                            item.setT554936(parser.getChildValue(e, "T554936", j));
                            item.setT554937(parser.getChildValue(e, "T554937", j));
                            item.setT554938(parser.getChildValue(e, "T554938", j));
                            items.add(item);
                        }
                    }
                }
            }

            // Checked once after the loop, so only the last TransXML element's code decides
            // whether the failure broadcast is sent.
            if(!responseCode.equals("00"))
            {
                Intent in = new Intent();
                in.setAction("API_RESPONSE_CODE_FAILED");
                in.putExtra("ApiResponseCode", responseCode);
                in.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a context nothing can be broadcast, and null is returned in place of the
                // list.
                if(mContext == null)
                {
                    return null;
                }
                else
                {
                    mContext.sendBroadcast(in);
                }
            }
            return items;
        }
        catch(NullPointerException ne)
        {
            ne.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-2");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return null;
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return null;
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-10");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return null;
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return null;
        }
        catch (SocketTimeoutException se)
        {
            se.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-11");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return null;
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return null;
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-4");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return null;
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-1");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return null;
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return null;
        }
    }
}
