/*
 * Runs one e-wallet transfer to another member card as a background task and reports the outcome
 * as a response-code string. The constructor stores the target card, amount and wallet type, and
 * doInBackground passes them to sendExchangeUseConnect. That method nests a request XML inside a
 * transaction XML, encrypts and URL-encodes it into a SOAP envelope and posts it. It then strips,
 * URL-decodes and decrypts the reply and reads T3900 and T3920 from each TransXML node. Any code
 * other than "00" is also broadcast with action API_RESPONSE_CODE_FAILED when a context is
 * present, and the code and message stay in the public responseCode and errorMsg fields.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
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

/**
 * The Class EWalletTransferAsync.
 */
public class EWalletTransferAsync extends AsyncTask<String, Void, String> {

    /** The context. */
    public Context mContext;

    /** The friend member card nbr. */
    public String friendMemberCardNbr;

    /** The coin number. */
    public String coinNumber;

    /** The wallet type. */
    public String walletType;

    /** The response code. */
    public String responseCode;

    /** The error msg. */
    public String errorMsg = "";

    /**
     * The varargs params are ignored; every input comes from the fields set in the constructor, so
     * the task must be built with its values before execute is called.
     */
    @Override
    public String doInBackground(String... params) {
        return this.sendExchangeUseConnect(mContext, friendMemberCardNbr,
                coinNumber, walletType);
    }

    /**
     * Instantiates a new e wallet transfer async task.
     *
     * @param context the context
     * @param fMemberCardNbr the f member card nbr
     * @param coins the coins
     * @param wallettype the wallettype
     */
    public EWalletTransferAsync(Context context, String fMemberCardNbr,
                                   String coins, String wallettype) {
        // Inputs are stored without checks; a null context is tolerated later by skipping every
        // broadcast.
        mContext = context;
        friendMemberCardNbr = fMemberCardNbr;
        coinNumber = coins;
        walletType = wallettype;

    }

    /**
     * Send exchange use connect.
     *
     * @param mContext the context
     * @param friendMemberCardNbr the friend member card nbr
     * @param coinNumber the coin number
     * @param walletType the wallet type
     * @return the string
     */
    private String sendExchangeUseConnect(Context mContext,
                                             String friendMemberCardNbr, String coinNumber, String walletType) {
        try{
            // The stored member login password is read on each call and sent as tag 0232 of the
            // transaction, so a changed password takes effect on the next transfer.
            String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(
                    mContext, SharedFunctions.mMemberLoginPw); // 取得會員登入密碼
            StringBuilder mRequest = new StringBuilder();
            // These inner fields are concatenated in this order and later sent whole as the value
            // of tag 5537. "00" is appended to coinNumber as text, so a coins value of "15" is
            // sent as "1500"; nothing is parsed, so a non-numeric value passes through as is.
            mRequest
                    .append(ConnectData.xmlTag("553701", friendMemberCardNbr))
                    .append(ConnectData.xmlTag("553702", "9912"))
                    .append(ConnectData.xmlTag("553703", coinNumber + "00"))
                    .append(ConnectData.xmlTag("553707", walletType));
            String mRequestDataSTR = mRequest.toString();

            // -------------
            String mAPIDate = ConnectData.getCurrentDateString();
            // Date and time are fetched once so tags 1100, 1200, 1300, 3700 and 5501 all carry the
            // same moment.
            String mAPITime = ConnectData.getCurrentTimeString();
            StringBuilder mTransData = new StringBuilder();
            // Tag 3700 joins characters 2 to 7 of the date with the time, and 5501 repeats those
            // six characters; a date string shorter than eight characters makes substring throw,
            // which the generic catch turns into "-1". The card number is read from the static
            // MemberInfoData field, so it must be set before this task runs.
            mTransData
                    .append(ConnectData.xmlTag("0100", "0200"))
                    .append(ConnectData.xmlTag("0200",
                            MemberInfoData.dynamicEWalletCardNumber))
                    .append(ConnectData.xmlTag("0232", mMemberLoginPw))
                    .append(ConnectData.xmlTag("0300", "515050"))
                    .append(ConnectData.xmlTag("1100", mAPITime))
                    .append(ConnectData.xmlTag("1200", mAPITime))
                    .append(ConnectData.xmlTag("1300", mAPIDate))
                    .append(ConnectData.xmlTag("3700",
                            (mAPIDate.substring(2, 8) + mAPITime)))
                    .append(ConnectData
                            .xmlTag("4100", ConnectData.getUDID(mContext)))
                    .append(ConnectData.xmlTag("4200",
                            ConnectData.getMemberMerchantID(mContext)))
                    .append(ConnectData.xmlTag("5501", mAPIDate.substring(2, 8)))
                    .append(ConnectData.xmlTag("5509", "A"))
                    .append(ConnectData.xmlTag("5537", mRequestDataSTR));
            // -------------
            String mTransDataSTR = mTransData.toString();

            // The SOAP envelope is built as plain text around a single receiveData element that
            // holds the whole encrypted transaction.
            StringBuilder mSoapbody = new StringBuilder();
            mSoapbody
                    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                    .append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ")
                    .append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<soap:Body>")
                    .append("<ChiefPosService xmlns=\"http://pos.example/\">")
                    .append("<receiveData>");

            // Encryption happens before URL encoding, so the reply below is undone in reverse
            // order: URL-decode first, then decrypt.
            mSoapbody.append(URLEncoder.encode(
                    TripleDESUtils.encode(
                            "<Trans>" + mTransDataSTR + "</Trans>"),
                    "utf-8"));

            mSoapbody
                    .append("</receiveData>")
                    .append("</ChiefPosService>")
                    .append("</soap:Body>")
                    .append("</soap:Envelope>");
            String mSoaPstr = mSoapbody.toString();
            // ---Send soap Data --------------
            mSoaPstr = HttpConnectUtils.HttpConnectAddSoap(mSoaPstr);
            // The reply envelope is removed by exact string replacement, which matches only if the
            // server returns this prefix and suffix character for character, in this attribute
            // order; otherwise the SOAP markup remains in the text handed to the decoders.
            mSoaPstr = mSoaPstr
                    .replace(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>",
                            "")
                    .replace(
                            "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
                            "");

            mSoaPstr = URLDecoder.decode(mSoaPstr, "utf-8");
            mSoaPstr = TripleDESUtils.decode(mSoaPstr);

            // -----------------------------
            XMLParser parser = new XMLParser();
            String xml = mSoaPstr;

            NodeList nl = parser.getDomElement(xml).getElementsByTagName("TransXML"); // getting DOM element
            // looping through all <TransXML> nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // responseCode is a field, so after the loop it holds the code of the last
                // TransXML node unless an earlier node already returned "00".
                responseCode = parser.getValue(e, "T3900");

                // A "00" from any node returns at once, leaving errorMsg as it was.
                if (responseCode != null && responseCode.equals("00"))
                    return responseCode;

                // A missing or empty T3900 becomes "96", so it counts as a failure below.
                if (responseCode == null || responseCode.equals(""))
                    responseCode = "96";

                String mResponseErrorMsg = parser.getValue(e, "T3920");
                // Only a non-empty T3920 overwrites errorMsg, so the message from the last node
                // that carried one is kept, or "" from the field initialiser.
                if (mResponseErrorMsg != null && !mResponseErrorMsg.equals(""))
                    errorMsg = mResponseErrorMsg;
            }

            if (responseCode.equals("00"))
                return responseCode;

            // Receivers registered for this action get the failure code and message as extras.
            Intent intent = new Intent();
            intent.setAction("API_RESPONSE_CODE_FAILED");
            intent.putExtra("ApiResponseCode", responseCode);
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            // Without a context no broadcast can be sent, and "96" is returned in place of the
            // actual code.
            if (mContext == null) {
                return "96";
            } else {
                mContext.sendBroadcast(intent);
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // their clauses must precede the IOException clause to yield their own codes -10 and
            // -11. Each clause broadcasts the same failure action with its code when a context
            // exists and returns that code.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext==null)
            {
                return "-10";
            }
            mContext.sendBroadcast(intent);
            return "-10";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext==null)
            {
                return "-11";
            }
            mContext.sendBroadcast(intent);
            return "-11";
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext==null)
            {
                return "-4";
            }
            mContext.sendBroadcast(intent);
            return "-4";
        } catch (NullPointerException e) {
            // Any NullPointerException raised in the try block ends here with code -2.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext==null)
            {
                return "-2";
            }
            mContext.sendBroadcast(intent);
            return "-2";
        } catch (Exception e) {
            // Every other exception, including runtime ones such as a substring index error, maps
            // to -1.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext==null)
            {
                return "-1";
            }
            mContext.sendBroadcast(intent);
            return "-1";
        }

        // Reached only after a non-"00" code was broadcast with a context present, so the caller
        // receives that failure code.
        return responseCode;

    }


}
