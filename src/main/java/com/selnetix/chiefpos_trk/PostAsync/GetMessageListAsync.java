/*
 * Fetches a message list from a SOAP service on a background thread and turns the reply into
 * NewsItem objects. doInBackground passes the constructor's context and request data to
 * getMessageListConnect. That method builds a tagged transaction string, wraps it in Trans,
 * encrypts it with TripleDESUtils, URL-encodes it and embeds it in a SOAP envelope before posting.
 * The reply goes through the same steps in reverse and is parsed with XMLParser. Any failure,
 * whether a non-00 response code or a thrown exception, is announced as an
 * API_RESPONSE_CODE_FAILED broadcast carrying a code and a message.
 */
package com.selnetix.chiefpos_trk.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.HttpConnectUtils;
import com.selnetix.chiefpos_trk.ConnectUtils.XMLParser;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.PageFragmentNews.NewsItem;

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
 * The String arguments given to execute are ignored; all input comes through the constructor, and
 * the result is the parsed list, or null after an exception or when no context is available.
 */
public class GetMessageListAsync extends AsyncTask<String, Void, ArrayList<NewsItem>> {
    /**
     * Set from T3900 of each TransXML element in turn, so after the loop it holds the last
     * element's value, with "96" substituted for a missing or empty code.
     */
    public String responseCode;
    /**
     * Starts empty and is replaced only by a non-empty T3920, so an earlier message survives a
     * later element that has none.
     */
    public String responseErrorMsg = "";
    /**
     * Used for the UDID and merchant ID lookups and for broadcasting; when null, failure paths
     * return null without sending anything.
     */
    public Context context;
    public String requestData;

    public GetMessageListAsync(Context c, String requestData) {
        this.context = c;
        this.requestData = requestData;
    }

    @Override
    public ArrayList<NewsItem> doInBackground(String... arg0) {

        return getMessageListConnect(this.context, this.requestData);
    }

    /**
     * Returns the list built from the reply, or null when an exception was handled here.
     */
    private ArrayList<NewsItem> getMessageListConnect(Context context, String requestData) {

        Intent intent;

        try {
            // Tags are appended in a fixed order, each built by ConnectData.xmlTag from a tag code
            // and its value; requestData fills tag 0200, and the time, date, device and merchant
            // values are read when the request is built.
            String requestXMLString = "";
            requestXMLString = requestXMLString + ConnectData.xmlTag("0100", "0100");
            requestXMLString = requestXMLString + ConnectData.xmlTag("0200", requestData);
            requestXMLString = requestXMLString + ConnectData.xmlTag("0300", "270123");
            requestXMLString = requestXMLString + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            requestXMLString = requestXMLString + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            requestXMLString = requestXMLString + ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            requestXMLString = requestXMLString + ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
            requestXMLString = requestXMLString + ConnectData.xmlTag("5509", "A");       //裝置登入種類：A.Android

            XMLParser xmlParser;
            Document doc;
            xmlParser = new XMLParser();

            // The order is wrap, encrypt, URL-encode, then envelope; the reply is undone below in
            // the opposite order: strip the envelope, URL-decode, decrypt.
            requestXMLString = "<Trans>" + requestXMLString + "</Trans>";
            requestXMLString = TripleDESUtils.encode(requestXMLString);
            requestXMLString = URLEncoder.encode(requestXMLString, "utf-8");
            requestXMLString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://selnetix.com/\"><receiveData>" + requestXMLString + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            String responseXMLString = HttpConnectUtils.HttpConnectAddSoap(requestXMLString);

            // String.replace removes only an exact literal match, so the reply must start and end
            // with exactly this envelope text for the encrypted payload to be isolated before
            // decoding.
            responseXMLString = responseXMLString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "");
            responseXMLString = responseXMLString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            responseXMLString = URLDecoder.decode(responseXMLString, "utf-8");
            responseXMLString = TripleDESUtils.decode(responseXMLString);

            // From here on, a parse that yields null makes the next call throw
            // NullPointerException, which is reported below as code -2.
            doc = xmlParser.getDomElement(responseXMLString); // getting DOM element

            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<NewsItem> aryNews = new ArrayList<NewsItem>();
            int e;
            // looping through all element nodes <element>
            for (e = 0; e < nl.getLength(); e++) {

                Element element = (Element) nl.item(e);

                this.responseCode = xmlParser.getValue(element, "T3900"); // T39 應答碼
                String tempResponseErrorMsg = xmlParser.getValue(element, "T3920");
                if (tempResponseErrorMsg != null && !tempResponseErrorMsg.equals("")) {
                    this.responseErrorMsg = tempResponseErrorMsg;
                }

                // A missing or empty code becomes "96", so the check after the loop treats it as a
                // failure and broadcasts it.
                if (this.responseCode == null || this.responseCode.equals("")) {
                    this.responseCode = "96";
                } else {
                    if (xmlParser.getValue(element, "T3900").equals("00")) {
                        // The item count comes from every T5562 node in the whole document, while
                        // each field is read from the current element by index e2 through
                        // getChildValue.
                        NodeList newsNodes = doc.getElementsByTagName("T5562");
                        // looping through all element nodes <element>
                        for (int e2 = 0; e2 < newsNodes.getLength(); e2++) {

                            // One NewsItem per T5562 index; its eight fields come from child tags
                            // T556201 to T556208, read in the order msgID, subject, date, content,
                            // image URL, hyperlink, original URL and read flag.
                            NewsItem getNews = new NewsItem();

                            String msgID = xmlParser.getChildValue(element, "T556201", e2);
                            String subject = xmlParser.getChildValue(element, "T556202", e2);
                            String date = xmlParser.getChildValue(element, "T556203", e2);
                            String content = xmlParser.getChildValue(element, "T556204", e2);
                            String imageURL = xmlParser.getChildValue(element, "T556205", e2);
                            String hyperLink = xmlParser.getChildValue(element, "T556206", e2);
                            String originalURL = xmlParser.getChildValue(element, "T556207", e2);
                            String isRead = xmlParser.getChildValue(element, "T556208", e2);

                            msgID = StringCheck.checkStringNotNull(msgID);
                            subject = StringCheck.checkStringNotNull(subject);
                            date = StringCheck.checkStringNotNull(date);
                            content = StringCheck.checkStringNotNull(content);
                            imageURL = StringCheck.checkStringNotNull(imageURL);
                            hyperLink = StringCheck.checkStringNotNull(hyperLink);
                            originalURL = StringCheck.checkStringNotNull(originalURL);
                            isRead = StringCheck.checkStringNotNull(isRead);

                            getNews.setT556201(msgID);
                            getNews.setT556202(subject);
                            getNews.setT556203(date);
                            getNews.setT556204(content);
                            getNews.setT556205(imageURL);
                            getNews.setT556206(hyperLink);
                            getNews.setT556207(originalURL);
                            getNews.setT556208(isRead);

                            aryNews.add(getNews);

                        }

                    }

                }

            }

            // With no TransXML elements responseCode is never set, so this call throws
            // NullPointerException and ends up as code -2. A non-00 code sends the failure
            // broadcast but still returns the list, which is empty unless an earlier element
            // reported "00".
            if (!this.responseCode.equals("00")) {
                intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", this.responseCode);
                intent.putExtra("ApiResponseErrorMsg", this.responseErrorMsg);

                // Without a context nothing can be broadcast, so null is returned in place of the
                // list.
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(intent);

            }

            return aryNews;

        } catch (ClientProtocolException ex) {

            ex.printStackTrace();

            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);

        } catch (SocketTimeoutException ex) {

            ex.printStackTrace();

            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);

        } catch (IOException ex) {

            // Any other I/O failure, including a failed URL encode or decode, is reported as -4.
            ex.printStackTrace();

            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);

        } catch (NullPointerException ex) {

            ex.printStackTrace();

            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);

        } catch (Exception ex) {

            // Anything else not caught above, such as a ClassCastException from the Element cast,
            // is reported as -1.
            ex.printStackTrace();

            intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);

        }

        // Reached only after one of the handlers above has sent its broadcast, so callers receive
        // null whenever an exception occurred.
        return null;
    }

}
