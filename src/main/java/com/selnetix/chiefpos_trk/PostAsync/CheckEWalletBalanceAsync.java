/*
 * Runs an e-wallet balance query on a background thread. It builds a tagged XML request from the
 * card number, both passwords, a stored registration id and device and merchant values,
 * Triple-DES-encodes and URL-encodes it into a SOAP envelope, posts it, and reverses those steps
 * on the reply. A "00" reply totals point, coin and voucher amounts into static GlobalData fields
 * and may replace MemberInfoData's dynamic card number. Other outcomes are reported by broadcast
 * Intent: service codes under "GET_EWALLET_PASSWORD_ERROR_CODE", and exceptions under
 * "API_RESPONSE_CODE_FAILED" with a negative code.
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
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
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

/**
 * Inputs come through the constructor, not through execute arguments, and errorCode and errorMsg
 * stay readable on the instance after the run.
 */
public class CheckEWalletBalanceAsync extends AsyncTask<String, Void, String> {
    public Context mContext;
    /**
     * Starts empty so every broadcast carries a non-null message even when the reply has no T3920
     * value.
     */
    public String errorMsg = "";
    /**
     * Stays null until a TransXML element is read; a null or empty value is later turned into
     * "96".
     */
    public String errorCode;
    public String cardNumber;
    public String logonPassword;
    public String ewalletPassword;

    public CheckEWalletBalanceAsync(Context context, String CardNumber, String LogonPassword, String EwalletPassword) {
        this.mContext = context;
        cardNumber = CardNumber;
        logonPassword = LogonPassword;
        ewalletPassword = EwalletPassword;
    }

    /**
     * The varargs are ignored; all request values come from the fields set in the constructor.
     */
    @Override
    public String doInBackground(String... strings) {
        String result;

        result = checkEWalletBalanceConnect(mContext, cardNumber, logonPassword, ewalletPassword);
        return result;
    }

    private String checkEWalletBalanceConnect(Context context, String cardNumber, String logonPassword, String ewalletPassword) {

        try {

            // The registration id is read from shared preferences under the key held in
            // SharedFunctions.
            String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            // Each xmlTag call pairs a field tag with its value, and this concatenation order is
            // the order in which the fields are sent.
            String sendBody = ConnectData.xmlTag("0100", "0200")
                    + ConnectData.xmlTag("0200", cardNumber)
                    + ConnectData.xmlTag("0232", logonPassword)
                    + ConnectData.xmlTag("0279", gcmRegisterId)
                    + ConnectData.xmlTag("02C7", ewalletPassword)
                    + ConnectData.xmlTag("0300", "207000")
                    + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
                    + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
                    + ConnectData.xmlTag("4100", ConnectData.getUDID(context))
                    + ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context))
                    + ConnectData.xmlTag("5509", "A");

            // The root element is added before encryption, so the whole Trans element is what gets
            // encoded.
            sendBody = "<Trans>" + sendBody + "</Trans>";

            String sancodeSendBody = TripleDESUtils.encode(sendBody);

            // URL-encoding follows encryption so the cipher text can sit as element text in
            // receiveData; the reply is handled in reverse order, URL-decoding first and then
            // decrypting.
            String codesendBodyURLEncoder = URLEncoder.encode(sancodeSendBody, "utf-8");

            String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://pos-service.example/\">" +
                    "<receiveData>"
                    + codesendBodyURLEncoder +
                    "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            // The SOAP wrapper is removed by exact string replacement, so only a reply whose
            // envelope matches these prefix and suffix character for character is reduced to the
            // bare payload; otherwise envelope text stays in the string handed to URLDecoder and
            // TripleDESUtils.
            String response = HttpConnectUtils.HttpConnectAddSoap(data).replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            String code = TripleDESUtils.decode(URLDecoder.decode(response, "utf-8"));

            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(code); // getting DOM element

            // Each TransXML element is handled as one reply record; with several, the last one
            // sets errorCode and the GlobalData totals.
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                // If getValue yields null here, the equals call below throws a
                // NullPointerException, which is caught and broadcast as code "-2".
                errorCode = parser.getValue(e, "T3900");
                String errorMessage = parser.getValue(e, "T3920");
                // Only a non-empty message replaces errorMsg, so an earlier message survives a
                // later element without one.
                if (errorMessage != null && !errorMessage.equals("")) {
                    errorMsg = errorMessage;
                }
                if (errorCode.equals("00")) {
                    // Totals restart at zero for each successful element, so GlobalData receives
                    // fresh values rather than additions to earlier ones.
                    int ewalletPoint = 0;
                    int coin = 0;
                    int voucher = 0;
                    String ewalletCardNumber = parser.getValue(e, "T0200");
                    if (ewalletCardNumber != null && !ewalletCardNumber.equals("")) {
                        MemberInfoData.dynamicEWalletCardNumber = ewalletCardNumber;
                    }
                    // The loop count comes from all T5537 nodes in the document, while code and
                    // amount are read from e by that index; for example, two entries EW01 "100"
                    // and EW01 "50" give ewalletPoint 150.
                    NodeList n =  doc.getElementsByTagName("T5537");
                    if (n.getLength() > 0) {
                        for(int count = 0; count < n.getLength(); count++) {
                            String ewalletCode;
                            String ewalletAmount;
                            ewalletCode = parser.getChildValue(e, "T553711", count);
                            ewalletAmount = parser.getChildValue(e, "T553705", count);
                            // Switching on a null String throws a NullPointerException, so a
                            // missing code ends the run with a "-2" broadcast.
                            switch (ewalletCode){
                                //Point
                                case "EW01":
                                    if (ewalletAmount != null && !ewalletAmount.equals("")) {
                                        // The amount passes through StringParser.formatTheNumber
                                        // before Integer.valueOf; a result that is not a plain int
                                        // throws NumberFormatException, which reaches the general
                                        // Exception handler and broadcasts "-1".
                                        ewalletPoint = ewalletPoint + Integer.valueOf(StringParser.formatTheNumber(ewalletAmount));
                                    } else {
                                        ewalletPoint = ewalletPoint + 0;
                                    }
                                    break;
                                //Coin
                                case "EW10":
                                    if (ewalletAmount != null && !ewalletAmount.equals("")) {
                                        coin = coin + Integer.valueOf(StringParser.formatTheNumber(ewalletAmount));
                                    } else {
                                        coin = coin + 0;
                                    }
                                    break;
                                //Voucher
                                case "EW17":
                                    if (ewalletAmount != null && !ewalletAmount.equals("")) {
                                        voucher = voucher + Integer.valueOf(StringParser.formatTheNumber(ewalletAmount));
                                    } else {
                                        voucher = voucher + 0;
                                    }
                                    break;
                                // Codes other than EW01, EW10 and EW17 are ignored and add nothing
                                // to any total.
                                default:
                                    break;
                            }
                        }
                    }
                    // These are written only on "00", so a failed query leaves the previous
                    // balances in GlobalData.
                    GlobalData.ewalletPoint = ewalletPoint;
                    GlobalData.coin = coin;
                    GlobalData.voucher = voucher;
                }
            }
            //連線完成廣播
            if (errorCode == null || errorCode.equals("")){
                // A missing or empty code is replaced so receivers always get a code, and the
                // method then returns "96".
                errorCode = "96";
                Intent checkingEWalletBalanceResponseCode = new Intent();
                checkingEWalletBalanceResponseCode.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
                checkingEWalletBalanceResponseCode.putExtra("ApiResponseErrorMsg", errorMsg);
                checkingEWalletBalanceResponseCode.putExtra("ApiResponseCode", errorCode);
                if (context != null) {
                    context.sendBroadcast(checkingEWalletBalanceResponseCode);
                } else {
                    // Without a context no broadcast is possible, and null is returned instead of
                    // the code.
                    return null;
                }
            } else if (!errorCode.equals("00")) {
                // Any code other than "00" is broadcast; a "00" result sends nothing and is only
                // returned.
                Intent checkingEWalletBalanceResponseCode = new Intent();
                checkingEWalletBalanceResponseCode.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
                checkingEWalletBalanceResponseCode.putExtra("ApiResponseErrorMsg", errorMsg);
                checkingEWalletBalanceResponseCode.putExtra("ApiResponseCode", errorCode);
                if (context != null) {
                    context.sendBroadcast(checkingEWalletBalanceResponseCode);
                } else {
                    return null;
                }
            }
            // Returns "00" on success or the service's own code otherwise.
            return errorCode;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // their handlers must come before the IOException handler or it would catch them
            // first.
            e.printStackTrace();
            // Every failure branch broadcasts its own negative code under the same action and
            // returns null, so the caller sees null for any exception whether or not the broadcast
            // was sent.
            Intent getTokenResponseCode = new Intent();
            getTokenResponseCode.putExtra("ApiResponseCode", "-10");
            getTokenResponseCode.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-10)");
            getTokenResponseCode.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(getTokenResponseCode);
            } else {
                return null;
            }
            return null;
        } catch (SocketTimeoutException e) {
            // A socket timeout while waiting for the service is reported as "-11".
            e.printStackTrace();
            Intent getTokenResponseCode = new Intent();
            getTokenResponseCode.putExtra("ApiResponseCode", "-11");
            getTokenResponseCode.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-11)");
            getTokenResponseCode.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(getTokenResponseCode);
            } else {
                return null;
            }
            return null;
        } catch (NullPointerException e) {
            // Covers null values met while parsing, such as a null document, a missing T3900 value
            // or a null e-wallet code in the switch.
            e.printStackTrace();
            Intent getTokenResponseCode = new Intent();
            getTokenResponseCode.putExtra("ApiResponseCode", "-2");
            getTokenResponseCode.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-2)");
            getTokenResponseCode.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(getTokenResponseCode);
            } else {
                return null;
            }
            return null;
        } catch (IOException e) {
            // Any other I/O failure, including an unsupported encoding name in URLEncoder or
            // URLDecoder, ends here as "-4".
            e.printStackTrace();
            Intent getTokenResponseCode = new Intent();
            getTokenResponseCode.putExtra("ApiResponseCode", "-4");
            getTokenResponseCode.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-4)");
            getTokenResponseCode.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(getTokenResponseCode);
            } else {
                return null;
            }
            return null;
        } catch (Exception e) {
            // Catch-all for everything not handled above, including NumberFormatException from
            // amount parsing and failures thrown by TripleDESUtils or XMLParser.
            e.printStackTrace();
            Intent getTokenResponseCode = new Intent();
            getTokenResponseCode.putExtra("ApiResponseCode", "-1");
            getTokenResponseCode.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-1)");
            getTokenResponseCode.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(getTokenResponseCode);
            } else {
                return null;
            }
            return null;
        }
    }
}
