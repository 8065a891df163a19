package com.selnetix.chiefpos_trk.GlobalUtils;

/**
 * Builds JavaScript snippets for a WebView. The body snippets go between getWVJSFunctionHead and
 * getWVJSFunctionBottom.
 */
public class WebViewJSUtils {

	/**
	 * 產生以 class name 將第一個對應 html tag 設為 visibility hidden 的 JS。
	 * @param classNameString = html 的 class name
	 */
	public static String getWVJSDisplayHIDDENByClassName(String classNameString) {
		// Acts only on the first match ([0]). If no element has the class, the script throws in
		// the page.
		String webViewJsExecuteHIDDENByClassName = "document.getElementsByClassName('"+classNameString+"')[0].style.visibility='hidden';";
		return webViewJsExecuteHIDDENByClassName;
	}
	
	/**
	 * 產生以 class name 將第一個對應 html tag 設為 display none 的 JS。
	 * @param classNameString = html 的 class name
	 */
	public static String getWVJSDisplaystyleNoneByClassName(String classNameString) {
		String webViewJsExecuteDisplaystyleNoneByClassName = "document.getElementsByClassName('"+classNameString+"')[0].style.display='none';";
		return webViewJsExecuteDisplaystyleNoneByClassName;
	}
	
	/**
	 * 產生以 id 將對應 html tag 設為 display none 的 JS。
	 * @param idString = html 的 id
	 */
	public static String getWVJSDisplayNoneById(String idString) {
		String webViewJsExecuteDisplayNoneById = "document.getElementById('"+idString+"').style.display='none';";
		return webViewJsExecuteDisplayNoneById;
	}
	
	/**
	 * 產生將指定 id 的 html tag 之前一個 sibling 設為 display none 的 JS。
	 * @param idString = html 的 id
	 * @return
	 */
	public static String getWVJSDisplaystyleNoneById(String idString) {
		// previousSibling is the node just before the element, and it may be a text node, not an
		// element.
		String webViewJsExecuteDisplayNoneById = "document.getElementById('"+idString+"').previousSibling.style.display = 'none';";
		return webViewJsExecuteDisplayNoneById;
	}

	public static String getWVJSDisplayAddMarginButton(String margin) {
		// margin is inserted as a raw CSS value and needs its unit, e.g. "20px". The div is
		// appended to the element with id "content".
		String webViewJsExecuteDisplayAddMarginButton = "var newDiv = document.createElement(\"div\"); \n"+
														"newDiv.setAttribute(\"style\", \"margin-bottom:"+margin+"\"); \n"+
														"document.getElementById(\"content\").appendChild(newDiv);";
		return webViewJsExecuteDisplayAddMarginButton;
	}
	
	public static String getWVJSFunctionHead() {
		// Head + body + bottom gives "javascript:(function() { ... })()", a function that runs as
		// soon as the URL is loaded.
		return "javascript:(function() {";
	}
	
	public static String getWVJSFunctionBottom() {
		return "})()";
	}
}
