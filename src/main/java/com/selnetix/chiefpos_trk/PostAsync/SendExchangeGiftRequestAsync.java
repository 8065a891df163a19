/*
 * Submits one gift exchange request on a background thread and reports how it went. doInBackground
 * passes the card number, logon password and caller-built XML fragment to the private connect
 * method. That method builds a <Trans> body, Triple-DES encodes and URL-encodes it inside a SOAP
 * envelope, posts it, then reverses those steps on the reply and reads each TransXML node. Every
 * non-"00" response code and every caught exception triggers an API_RESPONSE_CODE_FAILED broadcast
 * limited to the app's own package. The responseCode and errorMsg fields are left on the instance
 * for the caller to read.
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

public class SendExchangeGiftRequestAsync extends AsyncTask<String, Void, String> {
	
    public Context mContext;
    public String cardNumber;
    public String logonPassword;
    /**
     * Raw markup appended verbatim after the fixed tags, so it must already be well-formed XML;
     * nothing here escapes it.
     */
    public String exchangeTag;
    /**
     * Overwritten by every TransXML node, so it ends with the last node's T3900. It stays null on
     * a fresh instance if the reply holds no such node.
     */
    public String responseCode;
    /**
     * Starts empty so a broadcast never carries a null message. It is replaced only by a non-empty
     * T3920, so an earlier node's message survives a later node that has none.
     */
    public String errorMsg="";
	
    public SendExchangeGiftRequestAsync(Context myContext, String cardNumber, String logonPassword, String exchangeTag){
		this.mContext = myContext;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.exchangeTag = exchangeTag;
    }

	/**
	 * Returns the last node's response code, or "" when an exception is caught or the context is
	 * null at broadcast time.
	 */
	private String sendExchangeGiftRequestConnect(Context context, String cardNumber, String logonPassword, String exchangeTag) {

		try{
			
			String content = ConnectData.xmlTag("0100", "0200");
			content += ConnectData.xmlTag("0200", cardNumber);
			content += ConnectData.xmlTag("0232", logonPassword);
			content += ConnectData.xmlTag("0300", "607090");
			content += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			content += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			content += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			content += ConnectData.xmlTag("4200", ConnectData.getMemberMerchantID(context));
			content += ConnectData.xmlTag("4221", "APP");
			content += ConnectData.xmlTag("5509", "A");
			// The fragment sits after the fixed tags and inside <Trans>, so the server sees it as
			// part of the same transaction.
			content += exchangeTag;
	        content = "<Trans>"+content+"</Trans>";

	    	String decodeResponse = "";
	        
	        // encrypted request wrapped in a SOAP envelope
	        String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
	        		+ URLEncoder.encode(TripleDESUtils.encode(content), "utf-8")
	        		+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
	        // The request was encrypted first and URL-encoded second; the reply below is undone in
	        // the reverse order, so swapping the decode steps would hand escaped text to the
	        // decrypter.
	        String soapResponse = HttpConnectUtils.HttpConnectAddSoap(soapRequest);
	        // strip the SOAP envelope around the result
	        soapResponse = soapResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
	        		.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
	        // The replace calls match only the exact envelope text written above. Any other
	        // spelling of the prefix stays in the string and reaches URLDecoder and the decrypter
	        // unchanged.
	        decodeResponse = URLDecoder.decode(soapResponse, "utf-8");
	        decodeResponse = TripleDESUtils.decode(decodeResponse);
	        
	         // creating XMLParser instance
	        XMLParser parser = new XMLParser();
	        
            // getting root node
            Document elmntDoc = parser.getDomElement(decodeResponse);

	        // get each TransXML node
	        NodeList nl = elmntDoc.getElementsByTagName("TransXML");
	         
	        // Each failing node sends its own broadcast. With three nodes answering "05", "00" and
	        // "12", two broadcasts go out and "12" is returned.
	        for (int i = 0; i < nl.getLength(); i++) {
	        	 
	            Element e = (Element) nl.item(i);
	         
	            responseCode = parser.getValue(e, "T3900");
	            // An absent or empty T3900 becomes "96", so the check below always treats it as a
	            // failure.
	            if(responseCode==null || responseCode.equals("")) responseCode="96";
	            String getT3920 = parser.getValue(e, "T3920");
	            if(getT3920!=null && !getT3920.equals("")) errorMsg = getT3920;
	            if(!responseCode.equals("00")) {
	            	Intent intent = new Intent();
        	        intent.setAction("API_RESPONSE_CODE_FAILED");
        	        intent.putExtra("ApiResponseCode", responseCode);
        	        intent.putExtra("ApiResponseErrorMsg", errorMsg);
        	        // A null context makes the method return "" at once, skipping any remaining
        	        // nodes and the normal return of responseCode.
        	        if(context==null) return "";
        	        intent.setPackage(context.getPackageName());
        	        context.sendBroadcast(intent);
	            }
	        }
	        
			// If the reply had no TransXML node, this is the field's current value, null on a
			// fresh instance.
			return responseCode;

		} catch (ClientProtocolException e) {
			// Each catch sends the same broadcast with a fixed negative code and a message ending
			// in that code, then returns "". SocketTimeoutException and ClientProtocolException
			// are IOException subclasses, so they must stay ahead of the IOException branch.
			e.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
			return "";
		} catch(SocketTimeoutException ex) {
			ex.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "";
		} catch (IOException e) {
			// Any other I/O failure from the connection or the UTF-8 encode and decode calls ends
			// here as -4.
			e.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "";
		} catch(NullPointerException ex){
			// A null dereference anywhere in the try block is reported as -2; for example, this
			// happens if getDomElement returned null.
			ex.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "";
		} catch(Exception ex){
			// Anything not caught above, such as a ClassCastException on the Element cast, is
			// reported as -1.
			ex.printStackTrace();
			
			Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
	        intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
	        intent.setAction("API_RESPONSE_CODE_FAILED");
	        if(context==null) return "";
	        intent.setPackage(context.getPackageName());
	        context.sendBroadcast(intent);
	        
			return "";
		} 
	
	}

    /**
     * The varargs params are ignored; every input comes from the fields set by the constructor.
     */
    @Override
    public String doInBackground(String... params) {
    	return sendExchangeGiftRequestConnect(mContext, cardNumber, logonPassword, exchangeTag);
    }
    
}
