/*
 * Sends a member data change request to a SOAP service on a background thread and returns the
 * reply fields as a string map. The constructor stores the inputs, doInBackground passes them to
 * the private connect method, and that method builds tagged fields, wraps them in a <Trans>
 * element, encodes them and posts them inside a SOAP envelope through HttpConnectUtils. The reply
 * is stripped of its envelope, decoded in the reverse order and parsed for TransXML elements. On
 * any exception the method broadcasts API_RESPONSE_CODE_FAILED with a negative code and returns
 * null, so callers must check for null.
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
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 會員舊有資料修改
 * **/

public class OldMemberChangeAsync extends AsyncTask<String, Void, HashMap<String,String> > {

    public Context mContext;
    /**
     * Holds the last T3900 value read from the reply; it stays null until a reply is parsed.
     */
    public String responseCode;
    /**
     * Starts empty so the map gets "" rather than null when the reply has no T3920 text.
     */
    public String errorMsg = "";
    public String name;
    public String cardNbr;
    public String phone;
    public String pw;

    /**
     * Result map filled by the connect method and returned from doInBackground; it is created once
     * per task object.
     */
    public HashMap<String, String> tag;

    public OldMemberChangeAsync(Context mContext, String cardNbr, String phone, String name, String pw) {
        this.mContext = mContext;
        this.cardNbr = cardNbr;
        this.phone = phone;
        this.name = name;
        this.pw = pw;
        tag = new HashMap<>();
    }

    @Override
    public HashMap<String,String> doInBackground(String... params) {
        // The params argument is ignored; all input comes from the fields set in the constructor.
        return oldMemberInquiryConnect(mContext, cardNbr, phone, name, pw);
    }

    /**
     * Returns the tag map once a reply is decoded and parsed, which is an empty map if no TransXML
     * element is found; returns null after any exception.
     */
    private HashMap<String,String> oldMemberInquiryConnect(Context mContext, String cardNbr, String phone, String name, String pw){
        try {
            StringBuilder xmlString = new StringBuilder();

            // Read before the request is built, because its value is sent as field 0279.
            String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            // The order of the append calls is the order of the fields inside the <Trans> element.
            xmlString.append(ConnectData.xmlTag("0100","0300"));//1通道
            xmlString.append(ConnectData.xmlTag("0230", "I"));//2成員編號
            xmlString.append(ConnectData.xmlTag("0232", pw));//密碼
            xmlString.append(ConnectData.xmlTag("0243", phone));//3手機號碼 (帳號)
            xmlString.append(ConnectData.xmlTag("0279", gcmRegisterid));//4GCM註冊碼
            xmlString.append(ConnectData.xmlTag("0300","390001"));//5交易代碼
            xmlString.append(ConnectData.xmlTag("1200",ConnectData.getCurrentTimeString()));//6交易時間 HHMMSS
            xmlString.append(ConnectData.xmlTag("1300",ConnectData.getCurrentDateString()));//7交易日期 YYYYMMDD
            xmlString.append(ConnectData.xmlTag("4100",ConnectData.getUDID(mContext)));//8終端機代號(裝置碼)
            xmlString.append(ConnectData.xmlTag("4200",ConnectData.getMemberMerchantID(mContext)));
            xmlString.append(ConnectData.xmlTag("5509","A"));

            String xmlDataNodetxt = "<Trans>" + xmlString.toString() + "</Trans>";
            // The body is first encoded by TripleDESUtils.encode and then URL-encoded as UTF-8, so
            // it can sit as plain text inside the receiveData element.
            String receiveData = URLEncoder.encode(TripleDESUtils.encode(xmlDataNodetxt), "utf-8");

            //SoupObject 格式
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://selnetix.com/\">" +
                    "<receiveData>" + receiveData + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            // A network failure here jumps to the catch blocks below, which choose the broadcast
            // code.
            String doc = HttpConnectUtils.HttpConnectAddSoap(xml);
            // Removes only this exact prefix and suffix text; if the reply's declaration,
            // attribute order or spacing differs, the wrapper text stays in the string passed to
            // the decoding steps.
            String xmlData = doc.replace(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://selnetix.com/\"><ChiefPosServiceResult>", "")
                    .replace(
                            "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
                            "");

            String TransXML = null;
            // Reverses the request encoding: URL decoding first, then TripleDESUtils.decode.
            String decodeTransData = URLDecoder.decode(xmlData, "utf-8");
            TransXML = TripleDESUtils.decode(decodeTransData);

            XMLParser parser = new XMLParser();
            // If getDomElement returns null, the next line throws NullPointerException, which is
            // reported with code -2.
            Document doc2 = parser.getDomElement(TransXML);
            NodeList nl = doc2.getElementsByTagName("TransXML");


            // Every TransXML element writes the same keys, so when a reply has several elements
            // the last one wins.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");//錯誤代碼

                String tempErrorMsg = parser.getValue(e, "T3920");
                // When this element has no T3920 text, the earlier message is kept.
                if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
                    errorMsg = tempErrorMsg;
                }

                tag.put("responseCode",responseCode);
                tag.put("errorMsg",errorMsg);

                // Only a "00" code adds the member fields. Name and phone are read from the reply,
                // but cardNbr and password repeat the values given to the constructor.
                if (responseCode != null && responseCode.equals("00")) {

                    tag.put("name",parser.getValue(e, "T0233"));//姓名
                    tag.put("cardNbr",cardNbr);//會員號碼
                    tag.put("phone",parser.getValue(e, "T0203"));//手機號碼(帳號)
                    tag.put("password",pw);//密碼
                }else if (responseCode == null || responseCode.equals("")) {
                    // Only the public field is replaced with "96"; the map entry written above
                    // keeps the null or empty value.
                    responseCode = "96";
                }
            }
            return tag;
        }catch (ClientProtocolException e){
            // Each catch sends the same action with its own code: -10 for a protocol error, -11
            // for a timeout, -2 for a null pointer, -4 for other I/O errors and -1 for anything
            // else. SocketTimeoutException is an IOException, so Java requires its clause to come
            // before the IOException clause.
            e.printStackTrace();
            // With no Context, the broadcast is skipped, but null is still returned.
            if(mContext!=null){
                Intent in=new Intent();
                in.putExtra("ApiResponseCode", "-10");
                in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
                in.setAction("API_RESPONSE_CODE_FAILED");
                mContext.sendBroadcast(in);
            }
        }catch (SocketTimeoutException e){
            e.printStackTrace();
            if(mContext!=null){
                Intent in=new Intent();
                in.putExtra("ApiResponseCode", "-11");
                in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
                in.setAction("API_RESPONSE_CODE_FAILED");
                mContext.sendBroadcast(in);
            }
        }catch(NullPointerException e){
            e.printStackTrace();
            if(mContext!=null){
                Intent in=new Intent();
                in.putExtra("ApiResponseCode", "-2");
                in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
                in.setAction("API_RESPONSE_CODE_FAILED");
                mContext.sendBroadcast(in);
            }
        }catch(IOException e){
            e.printStackTrace();
            if(mContext!=null){
                Intent in=new Intent();
                in.putExtra("ApiResponseCode", "-4");
                in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
                in.setAction("API_RESPONSE_CODE_FAILED");
                mContext.sendBroadcast(in);
            }
        }catch(Exception e){
            e.printStackTrace();
            if(mContext!=null){
                Intent in=new Intent();
                in.putExtra("ApiResponseCode", "-1");
                in.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
                in.setAction("API_RESPONSE_CODE_FAILED");
                mContext.sendBroadcast(in);
            }
        }

        // Reached only after one of the catch blocks.
        return null;
    }
}
