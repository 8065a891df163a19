/*
 * Sends a food-category query for a card to the ChiefPos SOAP service on a background thread and
 * reports failures by broadcast. doInBackground passes the constructor's context, card number and
 * category code to getFoodInfoConnect. That method builds a tagged transaction, Triple-DES encodes
 * it and URL-encodes it into a SOAP envelope, then posts it. It then strips the envelope from the
 * reply, decodes it and parses it. The public errorCode and errorMsg fields hold the last parsed
 * status, so callers can read them after the task runs. Every failure path sends an
 * API_RESPONSE_CODE_FAILED broadcast carrying a code and a message.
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

public class GetFoodInfoAsync extends AsyncTask<String, Void, String> {
    public Context mContext;
    public String cardNumber;
    /**
     * Selects the T4213 category: 1 to 4 map to RESTAURANT, COFFEE, FOOD_COURT and VEGAN, and any
     * other value sends the request with no T4213 tag at all.
     */
    public int typeOfInfo;
    /**
     * errorCode starts null and is set only by parsing; errorMsg starts empty and is replaced only
     * by a non-empty T3920 value.
     */
    public String errorCode, errorMsg = "";

    public GetFoodInfoAsync(Context context, String cardNumber, int typeOfInfo) {
        mContext = context;
        this.cardNumber = cardNumber;
        this.typeOfInfo = typeOfInfo;
    }

    /**
     * Returns the envelope-stripped response text as soon as a TransXML element reports a T3900 of
     * 00, and an empty string in every other case. That returned text is still URL-encoded and
     * encrypted, and the decrypted XML is used only locally for the status check.
     */
    private String getFoodInfoConnect(Context context, String cardNumber, int typeOfInfo) {
        String transXML, transBody, url, response, decrypt;
        try {
            XMLParser parser = new XMLParser();
            transBody = "";
            //T0100 電文類別
            transBody += ConnectData.xmlTag("0100", "0300");
            //T0200 卡號
            transBody += ConnectData.xmlTag("0200", cardNumber);
            //T0300 交易代碼
            transBody += ConnectData.xmlTag("0300", "270153");
            //T1200 時間
            transBody += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            //T1300 日期
            transBody += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            //T4100 端末機代號
            transBody += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            //T4200 特店代號
            transBody += ConnectData.xmlTag("4200", ConnectData.getShowMerchantID(context));
            //T5509 推播控制
            transBody += ConnectData.xmlTag("5509", "A");
            //T4213 查詢食物的分類
            if (typeOfInfo == 1) {
                transBody += ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "RESTAURANT"));
            } else if (typeOfInfo == 2) {
                transBody += ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "COFFEE"));
            } else if (typeOfInfo == 3) {
                transBody += ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "FOOD_COURT"));
            } else if (typeOfInfo == 4) {
                transBody += ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "VEGAN"));
            }

            // The fields are joined in the order above and wrapped in one Trans root before
            // encryption.
            transXML = "<Trans>" + transBody + "</Trans>";

            // The encrypted payload is URL-encoded before it goes into receiveData, and the reply
            // is URL-decoded before it is decrypted, so both directions use the same encoding
            // layer.
            url = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                    "<receiveData>" + URLEncoder.encode(TripleDESUtils.encode(transXML), "utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            response = (HttpConnectUtils.HttpConnectAddSoap(url));

            // The SOAP wrapper is removed by exact string replacement rather than XML parsing, so
            // the reply must match this prefix and the suffix below character for character. Any
            // difference leaves the wrapper text in place, and it is passed unchanged to the
            // decode step.
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            decrypt = TripleDESUtils.decode(URLDecoder.decode(response, "utf-8"));
            Document doc = parser.getDomElement(decrypt);

            // Only TransXML elements are examined: T3900 holds the status code and T3920 holds the
            // message.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                errorCode = parser.getValue(e, "T3900");
                // A code of 00 returns at once, before T3920 is read; an absent or empty code is
                // recorded as 96.
                if (errorCode != null && !errorCode.equals("")) {
                    if (parser.getValue(e, "T3900").equals("00")) {
                        return response;
                    }
                } else {
                    errorCode = "96";
                }
                String tempErrorMsg = parser.getValue(e, "T3920");
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMsg = tempErrorMsg;
                }
            }
            // If the reply has no TransXML element, errorCode is still null here and this call
            // throws NullPointerException, which the -2 handler reports. Otherwise the code of the
            // last element is broadcast with the last non-empty message.
            if (!errorCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", errorCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a context nothing is broadcast, and the caller sees only the empty
                // result.
                if (context == null) return "";
                context.sendBroadcast(intent);
            }
        } catch (ClientProtocolException e) {
            // SocketTimeoutException and ClientProtocolException both extend IOException, so they
            // must stay above the IOException handler to keep their own codes, -11 and -10. Every
            // handler sends the same message text with its code appended.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);

        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the request or parsing steps is reported as -2.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);

        } catch (Exception e) {
            // Any other exception is reported as -1.
            e.printStackTrace();

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) return "";
            context.sendBroadcast(intent);

        }

        // Reached after any failure broadcast and after a non-00 result, so an empty string means
        // there is no usable response.
        return "";
    }

    @Override
    public String doInBackground(String... params) {
        // Runs on the worker thread and ignores the varargs params. The string it returns goes to
        // onPostExecute, which this class does not override.
        return getFoodInfoConnect(mContext, cardNumber, typeOfInfo);
    }
}
