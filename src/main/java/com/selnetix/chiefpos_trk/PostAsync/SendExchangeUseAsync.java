/*
 * Sends a member exchange-use transaction on a background thread. It reads the stored member
 * profile values from SharePreferencesUtility and tags each one into a <Trans> body along with
 * fixed and device fields. It then appends the T5549 fragment given to the constructor. The body
 * makes the same Triple-DES, URL-encoding and SOAP round trip as the gift request, and the reply's
 * TransXML nodes are scanned for the first "00". A failure is broadcast once, after the scan, as
 * API_RESPONSE_CODE_FAILED limited to the app's package. Every exit returns a non-empty code: the
 * server's, "96", or a negative local code.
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

public class SendExchangeUseAsync extends AsyncTask<String, Void, String> {
	
    public Context mContext;
    /**
     * Passed to the connect method as exchangeData and appended verbatim as markup, so it must
     * already be well-formed XML.
     */
    public String T5549;
    /**
     * Holds the code of the node that ended the scan: the first "00", otherwise the last node's
     * code with empty values turned into "96".
     */
    public String responseCode;
    /**
     * Starts empty so the broadcast never carries a null message; it keeps the last non-empty
     * T3920 among the nodes scanned.
     */
    public String errorMsg="";
	
    public SendExchangeUseAsync(Context myContext, String T5549){
		this.mContext = myContext;
		this.T5549 = T5549;
    }

	/**
	 * Returns "00" on the first successful node. Otherwise it returns the failing code, with "96"
	 * used when the context is null, or the negative code of a caught exception.
	 */
	private String sendExchangeUseConnect(Context context, String exchangeData) {
		
		try{
			// Profile values are read when the task runs rather than when it is constructed, so
			// whatever was saved before execute() is what gets sent.
			String T0200 = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
			String T0203 = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
			String T0204 = SharePreferencesUtility.getMemberBirthday(context, SharedFunctions.mMemberBirthday);
			String T0231 = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
			String T0232 = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
			String T0247 = SharePreferencesUtility.getMemberZipcode(context, SharedFunctions.mMemberZipcode);
			String T0239 = SharePreferencesUtility.getMemberAddress(context, SharedFunctions.mMemberAddress);
			String T0237 = SharePreferencesUtility.getMemberEmail(context, SharedFunctions.mMemberEmail);
			String T0259 = SharePreferencesUtility.getMemberSubscription(context, SharedFunctions.mMemberSubscription);
			String T0279 = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			
			String content = ConnectData.xmlTag("0100", "0300");
			content += ConnectData.xmlTag("0200", T0200);
			content += ConnectData.xmlTag("0203", T0203);
			content += ConnectData.xmlTag("0204", T0204);
			content += ConnectData.xmlTag("0230", "M");
			content += ConnectData.xmlTag("0231", T0231);
			content += ConnectData.xmlTag("0232", T0232);
			content += ConnectData.xmlTag("0237", T0237);
			content += ConnectData.xmlTag("0239", T0239);
			content += ConnectData.xmlTag("0247", T0247);
			content += ConnectData.xmlTag("0259", T0259);
			content += ConnectData.xmlTag("0279", T0279);
			content += ConnectData.xmlTag("0300", "390001");
			content += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			content += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			content += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			content += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
			content += ConnectData.xmlTag("5509", "A");
			// The caller's fragment follows every fixed tag and sits inside <Trans>.
			content += exchangeData;
	        content = "<Trans>"+content+"</Trans>";

	    	String decodeResponse = "";
	        
	        // encrypted request wrapped in a SOAP envelope
	        String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
	        		+ URLEncoder.encode(TripleDESUtils.encode(content), "utf-8")
	        		+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
	        // The body is encrypted first and URL-encoded second; the reply below is URL-decoded
	        // and then decrypted, the reverse order.
	        String soapResponse = HttpConnectUtils.HttpConnectAddSoap(soapRequest);
	        // strip the SOAP envelope around the result
	        soapResponse = soapResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
	        		.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
	        // Only the exact envelope text stripped above is removed; anything else reaches the
	        // decoder unchanged.
	        decodeResponse = URLDecoder.decode(soapResponse, "utf-8");
	        decodeResponse = TripleDESUtils.decode(decodeResponse);
	        
	         // creating XMLParser instance
	        XMLParser parser = new XMLParser();
	        
            // getting root node
            Document elmntDoc = parser.getDomElement(decodeResponse);

	        // get each TransXML node
	        NodeList nl = elmntDoc.getElementsByTagName("TransXML");
	         
	        // The scan stops at the first successful node, so later nodes are never read and
	        // errorMsg is left as it was.
	        for (int i = 0; i < nl.getLength(); i++) {
	        	 
	            Element e = (Element) nl.item(i);
	         
	            responseCode = parser.getValue(e, "T3900");
	            // Success is tested before the "96" default, and the null guard keeps a missing
	            // T3900 from being compared.
	            if(responseCode!=null && responseCode.equals("00")) return responseCode;
	            // An absent or empty T3900 becomes "96", so the node counts as a failure.
	            if(responseCode==null || responseCode.equals("")) responseCode="96";
	            String getT3920 = parser.getValue(e, "T3920");
	            if(getT3920!=null && !getT3920.equals("")) errorMsg = getT3920;
	        }

	        // Reached only when no node returned "00". With zero TransXML nodes, responseCode is
	        // still null on a fresh instance, so this equals call throws and the
	        // NullPointerException branch returns "-2".
	        if(!responseCode.equals("00")){
	        	
	        	Intent intent = new Intent();
        	    
        	    intent.setAction("API_RESPONSE_CODE_FAILED");
        	    intent.putExtra("ApiResponseCode", responseCode);
        	    intent.putExtra("ApiResponseErrorMsg", errorMsg);
        	    
        	    // With no context, "96" is returned whatever the actual code was; for example, a
        	    // server "05" comes back as "96" and no broadcast is sent.
        	    if(context==null) return "96";
        	    intent.setPackage(context.getPackageName());
	    	    context.sendBroadcast(intent);
	        }
	        
			return responseCode;

		} catch (ClientProtocolException e) {
			// Each catch below broadcasts a fixed negative code and returns that same code even
			// when the context is null. For example, a timeout always yields "-11" to the caller.
			e.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "-10";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
			return "-10";
		} catch(SocketTimeoutException ex) {
			// SocketTimeoutException must stay ahead of the IOException branch because it is a
			// subclass.
			ex.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "-11";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "-11";
		} catch (IOException e) {
			// Any other I/O failure, including from the UTF-8 encode and decode calls, is reported
			// as -4.
			e.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "-4";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "-4";
		} catch(NullPointerException ex){
			// A null dereference in the try block is reported as -2, including the empty-reply
			// case described above.
			ex.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "-2";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "-2";
		} catch(Exception ex){
			// Anything not caught above, such as a failed Element cast, is reported as -1.
			ex.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "-1";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "-1";
		} 
	
	}

    /**
     * The varargs params are ignored; the only input is the T5549 field set by the constructor.
     */
    @Override
    public String doInBackground(String... params) {
    	return sendExchangeUseConnect(mContext, T5549);
    }
    
}
