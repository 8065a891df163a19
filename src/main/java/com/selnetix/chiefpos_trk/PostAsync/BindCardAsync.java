/*
 * Runs a card-binding request on a background thread. It builds an XML transaction from stored
 * member credentials, device data and the given card number, encrypts it with TripleDESUtils,
 * URL-encodes it and posts it inside a SOAP envelope. The reply has its envelope stripped, and is
 * then URL-decoded, decrypted and parsed. When the response code is "00", the returned card fields
 * are handed back in the tag map. Any other code, or a failed request, is reported to the app
 * through a broadcast intent instead.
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
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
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
 * The result type is the tag map filled by bindCardConnect; the String params passed to execute
 * are not read, since the card number comes from the constructor.
 */
public class BindCardAsync extends AsyncTask<String, Void, HashMap<String, String>> {
	public Context mContext;
	public String cardNbr;
	/**
	 * Created once in the constructor and filled under the keys T029901, T029902 and T029905;
	 * doInBackground returns this same instance.
	 */
	public HashMap<String, String> tag;
	/**
	 * Holds the last T3900 value read from the reply, or "96" when that value was missing or
	 * empty.
	 */
	public String responseCode;
    /**
     * Stays empty unless a non-"00" reply carries a non-empty T3920 value.
     */
    public String errorMsg = "";
	public BindCardAsync(Context context, String cardNbr) {
		this.mContext = context;
		this.cardNbr = cardNbr;
		tag = new HashMap<>();
	}

	private HashMap<String, String> bindCardConnect(Context context, String cardNbr) {
        try {
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context,SharedFunctions.mGcmRegisterid);
			String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(context,SharedFunctions.mMemberLoginPw);
			String cardNumber = SharePreferencesUtility.getMemberCardNumber(context,SharedFunctions.mMemberCardNumber);
			// The card number is wrapped in its own 029901 tag here, and that tag is then nested
			// inside the 0299 tag appended last.
			String card = ConnectData.xmlTag("029901", cardNbr);
			String mTransType = "0300";
			String mRoleType = "BC";
			String mUDID = ConnectData.getUDID(context);
			String mMerchantID = ConnectData.getMemberMerchantID(context);
			StringBuilder str = new StringBuilder();
			str.append(ConnectData.xmlTag("0100", mTransType));
			str.append(ConnectData.xmlTag("0200", cardNumber));
			str.append(ConnectData.xmlTag("0230", mRoleType));
			str.append(ConnectData.xmlTag("0232", memberLoginPw));
			str.append(ConnectData.xmlTag("0279", gcmRegisterid));
			str.append(ConnectData.xmlTag("0300", "392022"));
			str.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
			str.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
			str.append(ConnectData.xmlTag("4100", mUDID));
			str.append(ConnectData.xmlTag("4200", mMerchantID));
			str.append(ConnectData.xmlTag("5509", "A"));
			str.append(ConnectData.xmlTag("0299", card));
			String xml = "<Trans>" + str + "</Trans>";
			String cDes = TripleDESUtils.encode(xml);
			String encodeTrans = URLEncoder.encode(cDes, "utf-8");
			// Wrap the encrypted transaction in the SOAP request envelope
			String xmlWrap = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://paygate.example/\"><receiveData>"
                    + encodeTrans + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            String responseStr = HttpConnectUtils.HttpConnectAddSoap(xmlWrap);
			// String.replace matches this prefix literally, so the bare payload is left only when
			// the reply starts with exactly this text.
			String temp1 = responseStr.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://paygate.example/\"><ChiefPosServiceResult>", "");
            String temp2 = temp1.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            String decodeTrans = URLDecoder.decode(temp2, "utf-8");
            String decodeStr = TripleDESUtils.decode(decodeTrans);
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(decodeStr);
			NodeList nl = doc.getElementsByTagName("TransXML");
			Intent intent = new Intent();
			// Each TransXML element is checked in turn, and the first one whose code is "00" ends
			// the method with a return.
			for(int i = 0;  i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				responseCode = parser.getValue(e,"T3900");
				if(responseCode != null && responseCode.equals("00")) {
                    // T0299 entries are counted across the whole document but read from e by index
                    // j. Every pass writes the same three keys, so with two entries the map keeps
                    // the values at index 1.
                    NodeList temp = doc.getElementsByTagName("T0299");
                    if( temp.getLength() >0 ) {
                        for(int j = 0; j < temp.getLength(); j++) {
                            String num = parser.getChildValue(e,"T029901",j);
                            num = StringCheck.checkStringNotNull(num);
                            tag.put("T029901",num);

                            String expiry = parser.getChildValue(e,"T029902",j);
                            expiry = StringCheck.checkStringNotNull(expiry);
                            tag.put("T029902",expiry);

                            String trackData = parser.getChildValue(e,"T029905",j);
                            trackData = StringCheck.checkStringNotNull(trackData);
                            tag.put("T029905",trackData);
                        }
                    }
                    // On success no broadcast is sent; the caller gets the values only through
                    // this returned map.
                    return tag;
                }
                else {
                    if(responseCode == null || responseCode.equals("")) {
                        // A missing or empty code becomes "96", so the error broadcast always
                        // carries a code.
                        responseCode = "96";
                    }
                    String errorMsgTag = parser.getValue(e,"T3920");
                    if(errorMsgTag !=null && !errorMsgTag.equals("")) {
                        errorMsg = errorMsgTag;
                    }
                }
			}
			// Non-"00" replies are sent to receivers of GET_BIND_CARD_ERROR_CODE with the code and
			// any T3920 message.
			if(!responseCode.equals("00")) {
			    intent.setAction("GET_BIND_CARD_ERROR_CODE");
                intent.putExtra("ApiResponseCode",responseCode);
                intent.putExtra("ApiResponseErrorMsg",errorMsg);
                // Without a context nothing can be broadcast, so the method returns null at once.
                if(context == null) {
                    return null;
                }
                else
                    context.sendBroadcast(intent);
            }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
                return null;
            }
            else
			    context.sendBroadcast(intent);
            return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
                return null;
            }
            else
			    context.sendBroadcast(intent);
            return null;
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
                return null;
            }
            else
                context.sendBroadcast(intent);
            return null;
		} catch (NullPointerException e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-2");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            }
            else
                context.sendBroadcast(intent);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode","-1");
            intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(context == null){
                return null;
            }
            else
                context.sendBroadcast(intent);
            return null;
        }
        // This line is reached after an error-code broadcast, or when the reply held no TransXML
        // element. The tag map returned here holds no fields from this reply.
        return tag;
	}

	/**
	 * Runs on the AsyncTask worker thread and uses mContext and cardNbr as set in the constructor.
	 */
	@Override
	public HashMap<String, String> doInBackground(String... params) {
		return bindCardConnect(mContext,cardNbr);
	}
}
