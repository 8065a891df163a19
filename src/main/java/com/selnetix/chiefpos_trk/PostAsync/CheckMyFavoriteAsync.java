/*
 * Sends a login-type "J" request to the same SOAP service in the background and returns the raw
 * reply on success. doInBackground passes the constructor's card number, login ID and password to
 * modifyMemberInfoConnect. That method builds the tagged request, encrypts and URL-encodes it into
 * a SOAP body, posts it, then strips and decodes the reply and reads T3900 from each TransXML
 * element. Success returns the stripped reply. A non-"00" code, a missing code or an exception is
 * announced through an API_RESPONSE_CODE_FAILED broadcast, and the method returns "".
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

/**
* @Class: CheckMyFavoriteAsync
* @Description: 檢查我的最愛
*/
public class CheckMyFavoriteAsync extends AsyncTask<String, Void, String> {
	
    /**
     * After the call, errorCode and errorMsg hold the last server code and message; errorMsg stays
     * "" unless a non-empty T3920 text arrives.
     */
    public String errorCode, errorMsg = "", cardNumber, loginID, loginPassword;
	public Context mContext;

	/**
	* @Description:建構子，初始化我的最愛
	* @param mContext Context
	* @param cardNumber 卡號
	* @param loginID 使用者ID
	* @param loginPassword 使用者密碼
	*/
	public CheckMyFavoriteAsync(Context mContext, String cardNumber, String loginID, String loginPassword){
		this.mContext = mContext;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
	}
	
	/**
	* @Method: doInBackground
	* @Description: 於背景送出查詢
	* @return String
	*/
	@Override
	public String doInBackground(String... uri) {
		// The varargs passed to execute are not used; all inputs come from the constructor fields.
		return modifyMemberInfoConnect(mContext, cardNumber, loginID, loginPassword);
	}

	/**
	* @Method: modifyMemberInfoConnect
	* @Description: 連結我的最愛
	* @param mContext Context
	* @param cardNumber 卡號
	* @param loginID 使用者ID
	* @param loginPassword 使用者密碼
	* @return 成功時為伺服器回應資料，失敗時為空字串
	*/
	private String modifyMemberInfoConnect(Context mContext, String cardNumber, String loginID, String loginPassword) {
		try{
			/*
			0100	電文代碼
			0200	卡號
			0230	登入類別
			0231	登入ID
			0232	登入密碼
			0279	裝置代號(GcmRegisterid)
			0300	交易類別代碼
			1200	時間
			1300	日期
			4100	裝置代號(UDID)
			*/
			String mGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);
			// Same tags in the same order as the "I" member lookup, differing only in 0230 being
			// "J".
			String RequestTag = ConnectData.xmlTag("0100", "0300") +
					ConnectData.xmlTag("0200", cardNumber) +
					ConnectData.xmlTag("0230", "J") +
					ConnectData.xmlTag("0231", loginID) +
					ConnectData.xmlTag("0232", loginPassword) +
					ConnectData.xmlTag("0279", mGcmRegisterid) +
					ConnectData.xmlTag("0300", "390001") + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
					ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
					ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) +
					ConnectData.xmlTag("5509", "A");
			RequestTag = "<Trans>" + RequestTag + "</Trans>";
			// TripleDES encoding happens before URL-encoding, and the reply is undone in reverse
			// order: first URL-decode, then TripleDES decode.
			String RequestTagtmp = TripleDESUtils.encode(RequestTag);
			RequestTagtmp = URLEncoder.encode(RequestTagtmp, "utf-8");
			RequestTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payservice.example/\"><receiveData>"
					+ RequestTagtmp + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			String PostData = HttpConnectUtils.HttpConnectAddSoap(RequestTag);
			// Stripping works only when the reply matches these exact prefix and suffix strings,
			// attribute order included; any other wrapping passes unchanged into decoding.
			PostData = PostData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
			PostData = PostData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			String ResponseXml = URLDecoder.decode(PostData, "utf-8");
			ResponseXml = TripleDESUtils.decode(ResponseXml);
			XMLParser parser = new XMLParser();
			Document mDoc = parser.getDomElement(ResponseXml); // getting DOM element
			NodeList StatusTags = mDoc.getElementsByTagName("TransXML");

			// The first TransXML with code "00" returns at once; otherwise errorCode ends as the
			// last element's T3900 value, which may be null or empty, and errorMsg as the last
			// non-empty T3920.
			for (int j = 0; j < StatusTags.getLength(); j++) {
				Element mStatusNode = (Element) StatusTags.item(j);
				this.errorCode = parser.getValue(mStatusNode, "T3900");// 交易回應代碼
				if(errorCode != null && !errorCode.equals("") && parser.getValue(mStatusNode, "T3900").equals("00")){
					// The returned PostData is still URL-encoded ciphertext with only the envelope
					// removed; the decoded ResponseXml is not returned.
					return PostData;
				}else{
					String errorMsg_temp = parser.getValue(mStatusNode, "T3920");// 錯誤訊息
					if(errorMsg_temp != null && !errorMsg_temp.equals("")){
						this.errorMsg = errorMsg_temp;
					}
				}
				
			}
			// The empty-or-missing check runs after the loop, so a reply with no TransXML
			// elements, or one without T3900, ends in the "96" broadcast below.
			if(errorCode != null && !errorCode.equals("")){
				if(!errorCode.equals("00")){
					Intent in = new Intent();
					in.setAction("API_RESPONSE_CODE_FAILED");
					in.putExtra("ApiResponseCode", errorCode);
					in.putExtra("ApiResponseErrorMsg", errorMsg);
					// A null Context skips the broadcast, leaving only the empty return to signal
					// failure.
					if(mContext == null){
						return "";
					}
					mContext.sendBroadcast(in);
				}
			}else{
				// The code is stored in the field too, so errorCode reads "96" after the call when
				// the server gave no code.
				errorCode = "96";
				Intent in = new Intent();
				in.setAction("API_RESPONSE_CODE_FAILED");
				in.putExtra("ApiResponseCode", errorCode);
				in.putExtra("ApiResponseErrorMsg", errorMsg);
				if(mContext == null){
					return "";
				}
				mContext.sendBroadcast(in);
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-10");
			in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext == null){
				return "";
			}
			mContext.sendBroadcast(in);
			return "";
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-11");
			in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext == null){
				return "";
			}
			mContext.sendBroadcast(in);
			return "";
		}catch (NullPointerException e) {
			e.printStackTrace();
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-2");
			in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext == null){
				return "";
			}
			mContext.sendBroadcast(in);
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-4");
			in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext == null){
				return "";
			}
			mContext.sendBroadcast(in);
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			Intent in = new Intent();
			in.putExtra("ApiResponseCode", "-1");
			in.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			in.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext == null){
				return "";
			}
			mContext.sendBroadcast(in);
			return "";
		}
		// Reached after any failure broadcast above, so every path except "00" returns "".
		return "";
	}
	
}
