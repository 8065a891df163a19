/*
 * Sends a request carrying the card number, phone, certification code, logon password and new
 * password to the same SOAP service, and reports the result by broadcast. The Trans record is
 * encrypted with TripleDESUtils and URL-encoded before posting, and the reply is URL-decoded and
 * decrypted before its TransXML elements are read. A "00" code with a non-empty T0200 updates
 * MemberInfoData.dynamicEWalletCardNumber. Exceptions become API_RESPONSE_CODE_FAILED broadcasts
 * with negative codes and a null result.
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EWalletRequestPasswordAsync extends AsyncTask<String, Void, String> {

    /**
     * Supplies preferences, device id and merchant id for the request and is the sender of the
     * broadcast; a null value suppresses the result broadcast.
     */
    public Context mContext;
    public String cardNumber;
    public String logonPassword;
    /**
     * Phone, certification code and new password travel only inside the encrypted request and are
     * not checked here.
     */
    public String phone;
    public String certificationCode;
    public String newPassword;

    /**
     * Readable after execution; null until a reply is parsed, then the last T3900 value or "96".
     */
    public String errorCode;
    /**
     * Initialised to empty so the message extra is never null when no T3920 text comes back.
     */
    public String errorMsg = "";

    public EWalletRequestPasswordAsync(
            Context mContext,
            String cardNumber,
            String logonPassword,
            String phone,
            String certificationCode,
            String newPassword
    )
    {
        this.mContext           = mContext;
        this.cardNumber         = cardNumber;
        this.logonPassword      = logonPassword;
        this.phone              = phone;
        this.certificationCode  = certificationCode;
        this.newPassword        = newPassword;
    }

    /**
     * The execute() arguments are unused; all values come from the constructor, and the returned
     * string is the task's result.
     */
    @Override
    public String doInBackground(String... params)
    {
        return checkEWalletRequestPasswordConnect(
                this.mContext,
                this.cardNumber,
                this.logonPassword,
                this.phone,
                this.certificationCode,
                this.newPassword
        );
    }

    /**
     * Returns the reply code, "96" for a reply without one, or null when the context is null or an
     * exception occurred.
     */
    private String checkEWalletRequestPasswordConnect(
            Context mContext,
            String cardNumber,
            String logonPassword,
            String phone,
            String certificationCode,
            String newPassword
    )
    {
        try
        {
            String sendXml = null;
            String sendData = null;

            String responseSoapData = null;
            String responseXml = null;

            // The stored registration id is sent in tag 0279 beside the credentials.
            String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            // Tag order is fixed; each value is inserted as passed, so a null argument is handed
            // to xmlTag unchanged.
            String transXml = ConnectData.xmlTag("0100", "0300");
            transXml += ConnectData.xmlTag("0200", cardNumber);
            transXml += ConnectData.xmlTag("0203", phone);
            transXml += ConnectData.xmlTag("0221", certificationCode);
            transXml += ConnectData.xmlTag("0230", "F");
            transXml += ConnectData.xmlTag("0232", logonPassword);
            transXml += ConnectData.xmlTag("0248", newPassword);
            transXml += ConnectData.xmlTag("0279", gcmRegisterid);
            transXml += ConnectData.xmlTag("0300", "392022");
            transXml += ConnectData.xmlTag("1100", ConnectData.getCurrentTimeString());
            transXml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            transXml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            transXml += ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
            transXml += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(mContext));
            transXml += ConnectData.xmlTag("5509", "A");

            sendXml = "<Trans>" + transXml + "</Trans>";

            // The envelope carries only the URL-encoded ciphertext; the Trans XML itself never
            // appears in plain text on the wire.
            sendData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posservice.example/\"><receiveData>" +
                    URLEncoder.encode(TripleDESUtils.encode(sendXml), "utf-8") +
                    "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            responseSoapData = HttpConnectUtils.HttpConnectAddSoap(sendData);
            // The prefix and suffix removals only work when the server returns exactly these
            // strings; otherwise the envelope text stays in responseSoapData and is decoded with
            // it.
            responseSoapData = responseSoapData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posservice.example/\"><ChiefPosServiceResult>", "");
            responseSoapData = responseSoapData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // Reverses the send path: URL-decode first, then decrypt, because encryption happened
            // before encoding.
            responseXml = URLDecoder.decode(responseSoapData, "utf-8");
            responseXml = TripleDESUtils.decode(responseXml);

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(responseXml);

            NodeList nodes = doc.getElementsByTagName("TransXML");

            // With several TransXML elements the last one sets errorCode; with none, errorCode
            // stays null and the "96" branch runs.
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element e = (Element) nodes.item(i);

                errorCode = xmlParser.getValue(e, "T3900");
                String _errorMsg = xmlParser.getValue(e, "T3920");

                // Only a non-empty message overwrites errorMsg, so a blank T3920 keeps the earlier
                // text.
                if (!(
                        _errorMsg == null
                                || _errorMsg.equals("")
                ))
                {
                    errorMsg = _errorMsg;
                }

                // A null T3900 from getValue throws here and ends in the -2 handler rather than
                // the "96" branch.
                if (errorCode.equals("00"))
                {
                    String dynamicEWalletCardNumber = xmlParser.getValue(e, "T0200");

                    if (!(
                            dynamicEWalletCardNumber == null
                            || dynamicEWalletCardNumber.equals("")
                    ))
                    {
                        // Written to static shared state only on a "00" code with a non-empty
                        // T0200.
                        MemberInfoData.dynamicEWalletCardNumber = dynamicEWalletCardNumber;
                    }
                }
            }

            if (!(
                    errorCode == null
                    || errorCode.equals("")
            ))
            {
                Intent responseCodeIntent = new Intent();

                // Uses the same action as EWalletPasswordSettingAsync, so a receiver registered
                // for it gets results from both tasks.
                responseCodeIntent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
                responseCodeIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                responseCodeIntent.putExtra("ApiResponseCode", errorCode);

                // A null context returns null even though the server answered, and no broadcast is
                // sent.
                if (mContext == null)
                {
                    return null;
                }

                mContext.sendBroadcast(responseCodeIntent);
            }
            else
            {
                // Example: a reply whose T3900 is empty is reported to listeners as code "96".
                errorCode = "96";

                Intent responseCodeIntent = new Intent();

                responseCodeIntent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
                responseCodeIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                responseCodeIntent.putExtra("ApiResponseCode", errorCode);

                if (mContext == null)
                {
                    return null;
                }

                mContext.sendBroadcast(responseCodeIntent);
            }

            return errorCode;
        }
        catch (ClientProtocolException e)
        {
            // Handlers are ordered from specific to general: both ClientProtocolException and
            // SocketTimeoutException are IOException subclasses and must precede the IOException
            // handler, and NullPointerException must precede Exception.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (mContext != null)
            {
                mContext.sendBroadcast(intent);
            }

            return null;
        }
        catch (SocketTimeoutException ex)
        {
            // A timeout is reported as -11 on API_RESPONSE_CODE_FAILED.
            ex.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (mContext != null)
            {
                mContext.sendBroadcast(intent);
            }

            return null;
        }
        catch (NullPointerException ex)
        {
            // Any null dereference in the try block, such as a null reply before replace, is
            // reported as -2.
            ex.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (mContext != null)
            {
                mContext.sendBroadcast(intent);
            }

            return null;
        }
        catch (IOException e)
        {
            // Other I/O errors, including an unsupported-encoding error from the URL coders, map
            // to -4.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (mContext != null)
            {
                mContext.sendBroadcast(intent);
            }

            return null;
        }
        catch (Exception e)
        {
            // Everything not caught above maps to -1.
            e.printStackTrace();

            Intent intent = new Intent();

            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (mContext != null)
            {
                mContext.sendBroadcast(intent);
            }

            return null;
        }
    }

}
