/*
 * Loads a list of location and activity records from the POS service on a background thread.
 * doInBackground calls getWeatherConnect, which sends a process code 279400 request using the same
 * Triple-DES plus URL encoding inside a SOAP envelope. It then strips, decodes and parses the
 * reply. Each T55B2 group under a successful TransXML block becomes one WeatherDataItem, with
 * every field passed through StringCheck.checkStringNotNull. Failure codes and caught exceptions
 * are broadcast as API_RESPONSE_CODE_FAILED intents, and errorCode and errorMsg remain readable on
 * the instance afterwards.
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
import com.selnetix.chiefpos_trk.InfoItem.WeatherDataItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetWeatherAsync extends AsyncTask<String, Void, ArrayList<WeatherDataItem>> {

    public Context mContext;
    /**
     * Holds the reply code from the last TransXML block. A missing or empty value becomes "96",
     * and anything other than "00" triggers the failure broadcast.
     */
    public String errorCode;
    /**
     * Replaced only by a non-empty T3920 text, so a blank message never erases one already read.
     */
    public String errorMsg = "";

    public GetWeatherAsync(Context mContext) {
        this.mContext = mContext;
    }


    @Override
    public ArrayList<WeatherDataItem> doInBackground(String... params) {

        // The varargs from execute are ignored; the context given to the constructor is the only
        // input.
        ArrayList<WeatherDataItem> datas = getWeatherConnect(mContext);

        return datas;
    }

    /**
     * Returns the parsed items on success. After broadcasting a non-"00" code it returns the
     * collected list. It returns null after any caught exception, or when the context is null at
     * broadcast time.
     */
    private ArrayList<WeatherDataItem> getWeatherConnect(Context mContext) {

        // Starts empty rather than null, so a successful reply with no T55B2 groups still returns
        // a usable list.
        ArrayList<WeatherDataItem> returnDatas = new ArrayList<>();

        try {
            StringBuilder postData = new StringBuilder();

            String procCodeStr = "279400";

            // Unlike the member message request, no card number or password is sent, and tag 4200
            // carries the show merchant id instead of the member one.
            postData.append(ConnectData.xmlTag("0100", "0100"));
            postData.append(ConnectData.xmlTag("0300", procCodeStr));
            postData.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            postData.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            postData.append(ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)));
            postData.append(ConnectData.xmlTag("4200", ConnectData.getShowMerchantID(mContext)));
            postData.append(ConnectData.xmlTag("5509", "A"));

            // Encrypted request is URL-encoded and wrapped in a SOAP envelope
            String xmlStr = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://service.example/\"><receiveData>"
                    + URLEncoder.encode(TripleDESUtils.encode("<Trans>" + postData + "</Trans>"), "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // Exact string match on the response envelope, whose namespace attribute order differs
            // from the request's. It must match the server's text for the encrypted payload to be
            // isolated.
            xmlStr = xmlStr.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://service.example/\"><ChiefPosServiceResult>", "");
            xmlStr = xmlStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Reverses the request encoding: URL-decode first, then Triple-DES decrypt.
            xmlStr = TripleDESUtils.decode(URLDecoder.decode(xmlStr, "utf-8"));

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(xmlStr);
            NodeList nList = doc.getElementsByTagName("TransXML");

            Intent intent;

            for (int i = 0; i < nList.getLength(); i++) {

                Element element = (Element) nList.item(i);
                // Overwritten for each TransXML block, so the last block's code is the one checked
                // after the loop.
                errorCode = xmlParser.getValue(element, "T3900");

                String errorMsg2 = xmlParser.getValue(element, "T3920");
                if (errorMsg2 != null && !errorMsg2.equals("")) errorMsg = errorMsg2;

                // Normalises a missing code to 96 before the success test, so a block without
                // T3900 counts as a failure.
                errorCode = errorCode == null || errorCode.equals("") ? "96" : errorCode;

                if(errorCode.equals("00")) {
                    // The group count is taken across the whole document, while getChildValue
                    // reads the j-th occurrence of each sub-tag under the current block. The ten
                    // values T55B201 to T55B210 at the same index j form one item.
                    NodeList child = doc.getElementsByTagName("T55B2");

                    if(child.getLength() > 0) {
                        for(int j=0;j<child.getLength();j++) {
                            WeatherDataItem item = new WeatherDataItem();

                            String area = xmlParser.getChildValue(element, "T55B201", j);
                            String locate = xmlParser.getChildValue(element, "T55B202", j);
                            String stateId = xmlParser.getChildValue(element, "T55B203", j);
                            String activityId = xmlParser.getChildValue(element, "T55B204", j);
                            String activityName = xmlParser.getChildValue(element, "T55B205", j);
                            String longitude = xmlParser.getChildValue(element, "T55B206", j);
                            String latitude = xmlParser.getChildValue(element, "T55B207", j);
                            String point = xmlParser.getChildValue(element, "T55B208", j);
                            String beginDate = xmlParser.getChildValue(element, "T55B209", j);
                            String endDate = xmlParser.getChildValue(element, "T55B210", j);

                            area = StringCheck.checkStringNotNull(area);
                            locate = StringCheck.checkStringNotNull(locate);
                            stateId = StringCheck.checkStringNotNull(stateId);
                            activityId = StringCheck.checkStringNotNull(activityId);
                            activityName = StringCheck.checkStringNotNull(activityName);
                            longitude = StringCheck.checkStringNotNull(longitude);
                            latitude = StringCheck.checkStringNotNull(latitude);
                            point = StringCheck.checkStringNotNull(point);
                            beginDate = StringCheck.checkStringNotNull(beginDate);
                            endDate = StringCheck.checkStringNotNull(endDate);

                            // Setters are named after the wire tags; for example, T55B206 receives
                            // the longitude and T55B207 the latitude read above.
                            item.setT55B201(area);
                            item.setT55B202(locate);
                            item.setT55B203(stateId);
                            item.setT55B204(activityId);
                            item.setT55B205(activityName);
                            item.setT55B206(longitude);
                            item.setT55B207(latitude);
                            item.setT55B208(point);
                            item.setT55B209(beginDate);
                            item.setT55B210(endDate);

                            // Items are appended in index order, so the list follows the order of
                            // the T55B2 groups in the reply.
                            returnDatas.add(item);
                        }
                    }
                }
            }

            // A failure code still ends in returning the list, which stays empty unless an earlier
            // TransXML block succeeded.
            if (!errorCode.equals("00")) {
                intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", errorCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // Without a context the failure cannot be broadcast, and null is returned instead
                // of the list.
                if(mContext == null) return null;
                mContext.sendBroadcast(intent);
            }

            return returnDatas;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnDatas = null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnDatas = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnDatas = null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnDatas = null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null) return null;
            mContext.sendBroadcast(intent);
            returnDatas = null;
        }

        // Reached only after a catch block, because the try returns directly; the value here is
        // therefore null.
        return returnDatas;
    }
}
