/*
 * Asks the server, on a background thread, to delete one message for a card and reports the
 * outcome by broadcast. The constructor stores the card number and message number, and
 * doInBackground calls deleteMessageConnect. That method sends the request in the same encoded
 * SOAP form, reads the result code and error text from the reply and returns the code.
 * onPostExecute then broadcasts GET_DELETE_MESSAGE_RESULT_BS with that code and errorMsg, unless
 * an exception handler set failed and has already broadcast API_RESPONSE_CODE_FAILED.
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

/**
 * 程式含意：刪除訊息。
 */
public class DeleteMessageAsync extends AsyncTask<String, Void, String>
{
    /**
     * Inputs are public fields set by the constructor. onPostExecute also reads errorMsg and
     * failed, so the background work must set them first.
     */
    private boolean        failed;
    /**
     * When null, no broadcast is sent on either the result path or the failure path.
     */
    public Context         mContext;
    /**
     * Holds T3900 of the last TransXML element read; it is also the value returned on the normal
     * path.
     */
    public String          responseCode;
    public String          cardNumber;
    public String          deleteMessageNumber;
    /**
     * Stays empty unless some TransXML element carries a non-empty T3920.
     */
    public String          errorMsg = "";

    public DeleteMessageAsync(Context mContext, String cardNumber, String deleteMessageNumber)
    {
        this.mContext               = mContext;
        this.cardNumber             = cardNumber;
        this.deleteMessageNumber    = deleteMessageNumber;
    }

    /**
     * arg0 is ignored; the card and message numbers come from the fields.
     */
    @Override
    public String doInBackground(String... arg0)
    {
        return deleteMessageConnect(mContext, cardNumber, deleteMessageNumber);
    }

    /**
     * Runs on the UI thread after deleteMessageConnect returns. It broadcasts result as the code.
     * After an exception the receiver gets only API_RESPONSE_CODE_FAILED.
     */
    @Override
    public void onPostExecute(String result)
    {
        super.onPostExecute(result);
        Intent in = new Intent();
        in.setAction("GET_DELETE_MESSAGE_RESULT_BS");
        // result is null on the ClientProtocolException path, but that path also sets failed, so
        // this intent is not sent then.
        in.putExtra("ApiResponseCode", result);
        in.putExtra("ApiResponseErrorMsg", errorMsg);
        if(mContext == null || failed)
        {
            return;
        }
        else
        {
            mContext.sendBroadcast(in);
        }
    }

    /**
     * Returns the server's T3900 value, "96" when it is blank, or a negative code after an
     * exception (null after ClientProtocolException).
     */
    private String deleteMessageConnect(Context mContext, String cardNumber, String deleteMessageNumber)
    {
        try
        {

            // The message number is nested as tag 556201 inside a 5562 tag rather than sent as a
            // top-level field.
            String sXmlData =
                    ConnectData.xmlTag("0100", "0100") +
                            ConnectData.xmlTag("0200", cardNumber) +
                            ConnectData.xmlTag("0300", "372301") +
                            ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                            ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                            ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) +
                            ConnectData.xmlTag("5509", "A") +
                            ConnectData.xmlTag("5562", ConnectData.xmlTag("556201", deleteMessageNumber));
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
            String checkResult = HttpConnectUtils.HttpConnectAddSoap(Url).replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<soap:Body>" +
                    "<ChiefPosServiceResponse xmlns=\"http://pos-service.example/\">" +
                    "<ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // Reverses the request encoding: URL-decode, then TripleDESUtils.decode, before
            // parsing.
            checkResult = TripleDESUtils.decode(URLDecoder.decode(checkResult, "utf-8"));
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(checkResult);
            NodeList nl = doc.getElementsByTagName("TransXML");
            // A blank T3900 returns "96" at once, before that element's T3920 is read. Otherwise
            // each element overwrites responseCode, so the last element's code is returned.
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                if(responseCode == null || responseCode.equals(""))
                {
                    return "96";
                }
                String erm = parser.getValue(e, "T3920");
                if(erm != null && !erm.equals(""))
                {
                    errorMsg = erm;
                }
            }
            return responseCode;

        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            failed = true;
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
        catch (SocketTimeoutException se) {
            se.printStackTrace();
            failed = true;
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-11");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return "-11";
            } else {
                mContext.sendBroadcast(in);
            }
            return "-11";
        }
        catch (NullPointerException ne)
        {
            ne.printStackTrace();
            failed = true;
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-2");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return "-2";
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return "-2";
        }
        catch (IOException ie)
        {

            ie.printStackTrace();
            failed = true;
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-4");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return "-4";
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return "-4";
        }
        catch (Exception e)
        {

            e.printStackTrace();
            failed = true;
            Intent in = new Intent();
            in.putExtra("ApiResponseCode", "-1");
            in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            in.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
            {
                return "-1";
            }
            else
            {
                mContext.sendBroadcast(in);
            }
            return "-1";
        }
    }
}
