/*
 * Requests a token for a card from the same SOAP service on a background thread and saves it in
 * shared preferences. The card number, password, timestamps and device ID are tagged,
 * 3DES-encrypted, URL-encoded into an envelope and posted, and the reply is unwrapped,
 * URL-decoded, decrypted and parsed. A "00" result stores T0231 under the SharedFunctions.mEcToken
 * key; any other code overwrites the stored token with an empty string. The task returns nothing,
 * so failures and exceptions are reported only through an API_RESPONSE_CODE_FAILED broadcast and
 * the public error fields.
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EC取得Token
 */
public class EcGetTokenAsync extends AsyncTask<String, Void, Void> {

    /**
     * Needed for the device ID, the preference write and failure broadcasts; with null, failures
     * return without notifying anyone.
     */
    public Context mContext;

    public String cardNumber;
    public String logonPassword;

    /**
     * Holds T3900 from the last TransXML element. It stays null when the reply has none, and the
     * check after the loop then sets it to "96".
     */
    public String errorCode;
    /**
     * Holds the last non-empty T3920 text, and starts empty so the broadcast message is empty
     * rather than null.
     */
    public String errorMsg = "";

    // Constructor
    public EcGetTokenAsync(Context c, String cardNo, String pw) {
        this.mContext = c;
        this.cardNumber = cardNo;
        this.logonPassword = pw;
    }

    /**
     * The execute arguments are ignored. Callers learn the outcome from the stored token, the
     * broadcast, or errorCode and errorMsg.
     */
    @Override
    public Void doInBackground(String... params) {
        ecGetTokenConnect(mContext, cardNumber, logonPassword);
        return null;
    }

    private void ecGetTokenConnect(Context context, String cardNumber, String logonPassword) {
        try {
            // ReceiveData START
            String Input = "";
            Input += ConnectData.xmlTag("0100", "0100");
            Input += ConnectData.xmlTag("0200", cardNumber);
            Input += ConnectData.xmlTag("0232", logonPassword);
            // Unlike the usage-history request, no date range and no 4200 merchant tag are sent.
            Input += ConnectData.xmlTag("0300", "390018"); // Processor Code
            Input += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            Input += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            Input += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            Input += ConnectData.xmlTag("5509", "A");

            String TransXML = "<Trans>" + Input + "</Trans>";

            String transData = TripleDESUtils.encode(TransXML); // 3DES 加密

            String connectOutputPart1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                    "<receiveData>";
            String connectOutputPart2 = "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            // Same framing as the other requests: the encrypted Trans text is URL-encoded and
            // placed inside receiveData.
            String soapString = connectOutputPart1 + URLEncoder.encode(transData, "utf-8") + connectOutputPart2;

            String connectResultStr = HttpConnectUtils.HttpConnectAddSoap(soapString);

            String connectResultStr1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\">" +
                    "<ChiefPosServiceResult>";
            String connectResultStr2 = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

            // Unwrapping relies on the reply matching these prefix and suffix strings exactly; any
            // other text is passed on to decoding and parsing as it is.
            String connectResultParsed = connectResultStr.replace(connectResultStr1, "").replace(connectResultStr2, "");

            String connectResultParsedDecode = URLDecoder.decode(connectResultParsed, "utf-8");

            String ResultXml = TripleDESUtils.decode(connectResultParsedDecode); // 3DES 解密

            // XML Parse:
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(ResultXml);
            NodeList nl = doc.getElementsByTagName("TransXML");

            // The token is written once per TransXML element, so with several elements the last
            // one's result is what remains in preferences.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                errorCode = parser.getValue(e, "T3900");

                String responseTemp = parser.getValue(e, "T3920");
                if (responseTemp != null && !responseTemp.equals("")) {
                    errorMsg = responseTemp;
                }

                if (errorCode.equals("00")) { // 交易成功
                    String ecToken = parser.getValue(e, "T0231");
                    SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, ecToken);
                } else {
                    // Clearing on failure means a token saved by an earlier success does not
                    // survive a failed request.
                    SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, "");
                }
            }

            // A missing code is checked first so that it becomes "96" and is broadcast. A
            // non-empty code other than "00" is broadcast as received, and "00" sends nothing.
            if (errorCode == null || errorCode.equals("")) {
                errorCode = "96"; // 失敗

                Intent intent = new Intent();

                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);

                if (context == null) {
                    return;
                } else {
                    context.sendBroadcast(intent);
                }
            } else if (!errorCode.equals("00")) { // 00:成功

                Intent intent = new Intent();

                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);

                if (context == null) {
                    return;
                } else {
                    context.sendBroadcast(intent);
                }
            }

        } catch (ClientProtocolException e) {
            // Each handler broadcasts a fixed negative code that is also shown in the message;
            // there is no return value to carry the failure.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");

            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");

            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (NullPointerException e) {
            // Any NullPointerException raised anywhere in the flow is reported as -2.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");

            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (IOException e) {

            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // their clauses above must come first to keep -10 and -11; other I/O failures get -4.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");

            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return;
            } else {
                context.sendBroadcast(intent);
            }

        } catch (Exception e) {
            // A catch-all for anything else, such as a decrypt or parse failure, reported as -1.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");

            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return;
            } else {
                context.sendBroadcast(intent);
            }

        }
    }
}
