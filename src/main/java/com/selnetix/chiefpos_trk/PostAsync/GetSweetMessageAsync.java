/*
 * Fetches a member's promotion messages from the POS service on a background thread and publishes
 * them through GlobalData.MemberPromotionMessage. doInBackground passes the constructor's fields
 * to getSweetMessageConnect. That method builds a tagged request under process code 207100 and
 * encrypts and URL-encodes it inside a SOAP envelope. It then strips, URL-decodes and decrypts the
 * reply before parsing it with XMLParser. Non-success reply codes and every caught exception are
 * reported by broadcasting an API_RESPONSE_CODE_FAILED intent with ApiResponseCode and
 * ApiResponseErrorMsg extras. errorCode and errorMsg stay on the instance after the run, so a
 * caller can read them.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSweetMessageAsync extends AsyncTask<String, Void, String> {

    public Context mContext;

    public String cardNumber;
    public String logonPassword;
    public boolean isCashCoupon;
    /**
     * Holds the T3900 value from the last TransXML block; "00" means success. It is set to "96"
     * when the reply held no code, and stays null until the task runs.
     */
    public String errorCode;
    /**
     * Starts empty and is replaced only by a non-empty T3920 text, so a blank server message never
     * erases one already read. It is sent as ApiResponseErrorMsg in failure broadcasts.
     */
    public String errorMsg = "";

    public GetSweetMessageAsync(Context mContext, String cardNumber, String logonPassword, boolean isCashCoupon) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.isCashCoupon = isCashCoupon;
    }

    @Override
    public String doInBackground(String... params) {

        // The varargs passed to execute are not read; all inputs come from the fields set in the
        // constructor.
        String sweetMsg = getSweetMessageConnect(mContext, cardNumber, logonPassword, isCashCoupon);

        return sweetMsg;
    }

    /**
     * Returns the joined promotion text, which is empty if none was found or the code was not
     * "00". Returns null when an exception was caught, or when the context is null at broadcast
     * time.
     */
    private String getSweetMessageConnect(Context mContext, String cardNumber, String logonPassword, boolean isCashCoupon) {

        String returnStr = "";

        try {
            StringBuilder postData = new StringBuilder();

            String cardNumberStr = "";
            String logonPasswordStr = "";
            String procCodeStr = "";

            procCodeStr = "207100";
            cardNumberStr = cardNumber;
            logonPasswordStr = logonPassword;

            // Fields are appended in this fixed order and wrapped in <Trans> before encryption;
            // tag 0100 carries the same literal as its tag name.
            postData.append(ConnectData.xmlTag("0100", "0100"));
            postData.append(ConnectData.xmlTag("0200", cardNumberStr));
            postData.append(ConnectData.xmlTag("0232", logonPasswordStr));
            postData.append(ConnectData.xmlTag("0300", procCodeStr));
            postData.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            postData.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            postData.append(ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)));
            postData.append(ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(mContext)));
            postData.append(ConnectData.xmlTag("5509", "A"));

            // Encrypted request is URL-encoded and wrapped in a SOAP envelope
            String xmlStr = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://service.example/\"><receiveData>"
                    + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + postData + "</Trans>"), "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // The SOAP response prefix and suffix are removed by exact string match. Their
            // namespace attribute order differs from the request's and must equal the server's
            // text exactly, or the envelope stays in the string passed to the decode step.
            xmlStr = xmlStr.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://service.example/\"><ChiefPosServiceResult>", "");
            xmlStr = xmlStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Undoes the request encoding in reverse order: URL-decode first, then Triple-DES
            // decrypt, which yields the plain XML the parser reads.
            xmlStr = TripleDESUtils.decode(URLDecoder.decode(xmlStr, "utf-8"));

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(xmlStr);
            // Each TransXML element is a result block; T3900 is its reply code and T3920 its
            // message text.
            NodeList nList = doc.getElementsByTagName("TransXML");

            String sweetStr = "";
            Intent intent;

            for (int i = 0; i < nList.getLength(); i++) {

                Element element = (Element) nList.item(i);
                // Overwritten for each element, so with several TransXML blocks the last one's
                // code decides the broadcast below.
                errorCode = xmlParser.getValue(element, "T3900");

                String errorMsg2 = xmlParser.getValue(element, "T3920");
                if (errorMsg2 != null && !errorMsg2.equals("")) errorMsg = errorMsg2;

                if (errorCode.equals("00")) {

                    // The count comes from the whole document, while getChildValue reads the j-th
                    // T5572 under the current element.
                    final NodeList xProm = doc.getElementsByTagName("T5572");

                    if (xProm.getLength() > 0) {
                        for (int j = 0; j < xProm.getLength(); j++) {
                            String xPromStr = xmlParser.getChildValue(element, "T5572", j);
                            // Empty entries are skipped, and each kept message is followed by a
                            // blank line; for example, messages A and B give "A\n\nB\n\n".
                            if (xPromStr != null && !xPromStr.equals(""))
                                sweetStr += xPromStr + "\n\n";
                        }
                    }

                    // Published on success even when empty, which replaces any earlier promotion
                    // text. Because sweetStr is not reset per block, the final value holds the
                    // text gathered over all successful blocks.
                    GlobalData.MemberPromotionMessage = sweetStr;
                }
            }

            // No TransXML element, or an empty code, is reported as code 96 with whatever errorMsg
            // holds at that point.
            if(errorCode == null || errorCode.equals("")) {
                errorCode = "96";
                intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);
                // Without a context nothing can be broadcast, so the method returns null instead
                // of the message text.
                if(mContext == null) return null;
                mContext.sendBroadcast(intent);
            }else if (!errorCode.equals("00")) {
                intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);
                if(mContext == null) return null;
                mContext.sendBroadcast(intent);
            }
            // Reached for both success and a reported failure code; a failure on every block
            // leaves sweetStr empty.
            returnStr = sweetStr;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnStr = null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnStr = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnStr = null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnStr = null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnStr = null;
        }

        return returnStr;

    }

}
