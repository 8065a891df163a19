/*
 * Shows a server-supplied feedback web page, whose URL is held in AppData.app07, inside a WebView,
 * and falls back to a not-found TextView when the page is missing. onViewCreated checks
 * connectivity. With no connection, a dialog pops the back stack; otherwise findViews starts a
 * worker thread. The worker fetches the URL through GetAppDataAsync when it is empty, probes it
 * with an HTTP HEAD request, then loads the page or shows the message on the UI thread. The
 * WebView stays invisible from page start until onPageFinished has injected script hiding the
 * site's header and footer and the JavaScript bridge reveals it. onDestroy nulls the fields, so
 * every worker, callback and bridge path checks them for null before use.
 */
package com.selnetix.chiefpos_trk.PageFragmentOpinionFeedback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.GlobalUtils.WebViewJSUtils;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class OpinionFeedbackFragment extends BaseFragment {
    public Context mContext;
    public Activity mActivity;
    /**
     * Created in onCreateView and set to null in onDestroy; the loader thread, the clients and the
     * bridge all check it because they can outlive the view.
     */
    public WebView webView;
    public TextView tv_web_not_found;
    // Whether to load the web page (false shows the not-found message instead)
    public Boolean showWebOrNot = true;
    /**
     * Cleared in onStop and set again in onViewCreated and onResume. The loader thread reads it
     * only once, at its start.
     */
    public boolean isFragmentNotStop = true;
    /**************************************************************************************/
    /** NOTE: 負責執行 WebView 返回上一頁與標記網頁不存在的 Handler */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // What 1 comes from the back-key listener and what 404 from the loader thread; both
            // are handled on the thread that created this handler, not on the sender's thread.
            switch (msg.what){
                case 1:{
                    // The view may already be destroyed when a queued back message arrives.
                    if(webView == null) break;

                    webView.goBack();
                }break;
                case 404: {
                    // Never set back to true anywhere, so once a 404 is seen this fragment
                    // instance keeps showing the not-found text.
                    showWebOrNot = false;
                }break;
            }
        }
    };

    public OpinionFeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_opinion_feedback, null);

        tv_web_not_found = view.findViewById(R.id.tv_opinion_feedback);
        /**************************************************************************************/
        /** NOTE: 用來顯示 App 依據 Server 端的相關紀錄所指定之網頁內容的 WebView Control */
        webView = view.findViewById(R.id.wv_opinion_feedback);
        // JavaScript is needed both for the header-hiding script injected in onPageFinished and
        // for the page to call setVisible through the bridge.
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setLoadWithOverviewMode(true);
        // The page is laid out at its own viewport width and zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);

        WebViewClient cc = new MyWebViewClient();
        webView.setWebViewClient(cc);

        MyWebChromeClient mychrome = new MyWebChromeClient();
        webView.setWebChromeClient(mychrome);

        // FIXME: 這裡估計需要在生命週期結束時調用 removeJavascriptInterface
        //webview加載js
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "CallToAnAndroidFunction");

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        /**************************************************************************************/
        /** NOTE: 負責監控 WebView Control 鍵盤訊號的 OnKeyListener */
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only when the WebView has history; returning false lets the key
                // event go on to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()){
                        // The goBack itself is done by the handler, not directly in the listener.
                        handler.sendEmptyMessage(1);
                        return true;
                    } else return false;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping these references makes in-flight work (loader thread, delayed runnable, bridge
        // calls) see null and return instead of touching a dead view.
        mContext = null;
        mActivity = null;
        tv_web_not_found = null;
        webView = null;
    }

    /**************************************************************************************/
    /** NOTE: Default override information */
    @Override
    public void onResume() {
        super.onResume();
        // Filled only when null, so references kept from onViewCreated are reused.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A loader thread that starts after this returns at once; one already past its first check
        // keeps running.
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // The page title is set before the connectivity check, so it is set even when the offline
        // dialog appears.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_opinion));
        /**************************************************************************************/
        // Detect Internet
        isFragmentNotStop = true;
        if (CheckUtils.checkInternetConnection(mContext))
            findViews();
        else {
            // The dialog cannot be cancelled; its only button pops the back stack of
            // GlobalData.fm, leaving this page.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalData.fm.popBackStack();
                                }
                            }
                    )
                    .setCancelable(false)
                    .show();
        }
    }
    /**************************************************************************************/
    private void findViews() {
        /**************************************************************************************/
        // GET APP07 AND CHECK STATUS TO LOAD OPINION FEEDBACK WEB PAGE
        final String url = AppData.app07;

        // The URL is captured before the thread starts; the HEAD request and the blocking task
        // below must stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked once only; a stop after this point does not cancel the work.
                if (!isFragmentNotStop) return;

                // A null or empty URL takes the else branch, which runs GetAppDataAsync first.
                if (url != null && !url.equals("")) {
                    // GET APP07 STATUS BY CHECK URL
                    if (getRespStatus(url) == 404)
                        handler.sendEmptyMessage(404);
                    // The 404 message is sent before the UI runnable is posted, so the flag can be
                    // cleared before the runnable reads it; any other status, including -1 from a
                    // failed request, leaves showWebOrNot true and the page loads.
                    if (mActivity == null) return;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // LOAD APP07 OR SHOW ERROR MESSAGE
                            if (!showWebOrNot) {
                                // The visibility checks skip redundant setVisibility calls when
                                // the not-found state is already shown.
                                if (webView != null && webView.getVisibility() != View.GONE)
                                    webView.setVisibility(View.GONE);
                                if (tv_web_not_found != null &&
                                        tv_web_not_found.getVisibility() != View.VISIBLE)
                                    tv_web_not_found.setVisibility(View.VISIBLE);
                            } else {
                                if (webView == null) return;

                                // Loading triggers onPageStarted, which hides the view until the
                                // bridge shows it again.
                                webView.loadUrl(url);
                            }
                        }
                    });
                } else {
                    String APP07;
                    GetAppDataAsync getAppDataAsync;

                    try {
                        if (mContext == null) return;

                        getAppDataAsync = new GetAppDataAsync(mContext, false);
                        // get() blocks this worker until the task finishes.
                        APP07 = getAppDataAsync.execute().get();
                        // Only the result "00" continues; any other result or null ends the thread
                        // with the WebView left as inflated.
                        if (APP07 != null && APP07.equals("00")) {
                            // AppData.app07 is read again after the task instead of reusing the
                            // empty outer url.
                            final String url = AppData.app07;

                            // GET APP07 STATUS BY CHECK URL
                            if (getRespStatus(url) == 404)
                                handler.sendEmptyMessage(404);
                            if (mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // LOAD APP07 OR SHOW ERROR MESSAGE
                                    if (!showWebOrNot) {
                                        if (webView != null && webView.getVisibility() != View.GONE)
                                            webView.setVisibility(View.GONE);
                                        if (tv_web_not_found != null &&
                                                tv_web_not_found.getVisibility() != View.VISIBLE)
                                            tv_web_not_found.setVisibility(View.VISIBLE);
                                    } else {
                                        if (webView == null) return;

                                        webView.loadUrl(url);
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // An interrupted or failed task is only logged, and the screen is left
                        // unchanged.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**************************************************************************************/
    /** NOTE: 以 URL 資訊向 Server 端查詢當前頁面 Response 的狀態碼 */
    private int getRespStatus(String strURL) {
        int responseCode;
        try {
            // HEAD asks only for the status line and headers, not the body.
            HttpHead head = new HttpHead(strURL);
            responseCode = new DefaultHttpClient().execute(head).getStatusLine().getStatusCode();
        } catch (IOException e) {
            e.printStackTrace();
            // -1 marks a network failure; callers compare only with 404, so a failure still lets
            // the page load.
            responseCode = -1;
        }

        return responseCode;
    }
    /**************************************************************************************/
    /** NOTE: 用來處理 App 收取到 Server 端資料時之設定的 WebViewClient */
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (OpinionFeedbackFragment.this.webView == null) return;

            // INVISIBLE rather than GONE keeps the layout space while the page renders before its
            // header is hidden.
            OpinionFeedbackFragment.this.webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);
            // Unsupported URL scheme: leave this page
            if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                // After popping, the range check below still runs, and the negative code also
                // switches to the not-found text.
                GlobalData.fm.popBackStack();
            }

            // WebViewClient's ERROR_ constants are negative, so every such code falls under 100;
            // for example ERROR_HOST_LOOKUP (-2) stops loading, hides the WebView and shows the
            // not-found text.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);
                if (tv_web_not_found != null &&
                        tv_web_not_found.getVisibility() != View.VISIBLE)
                    tv_web_not_found.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including links clicked in the page, is loaded again in this same
            // WebView, and returning true drops the original request.
            view.loadUrl(url);
            return true;
        }

        /**
         * Builds one javascript: URL that hides the elements with ids top, tit_page and footer and
         * the ui-input-search class, then runs it before the bridge reveals the view.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Create and use JavaScript to hide head element
            StringBuilder jSBuilder = new StringBuilder();
            // Head element
            jSBuilder.append(WebViewJSUtils.getWVJSFunctionHead());
            // Consist of header element
            jSBuilder.append(WebViewJSUtils.getWVJSDisplayNoneById("top"));
            jSBuilder.append(WebViewJSUtils.getWVJSDisplayNoneById("tit_page"));
            jSBuilder.append(WebViewJSUtils.getWVJSDisplaystyleNoneByClassName("ui-input-search"));
            // Consist of footer element
            jSBuilder.append(WebViewJSUtils.getWVJSDisplayNoneById("footer"));
            jSBuilder.append(WebViewJSUtils.getWVJSFunctionBottom());
            // The fragment's field is used, not the view parameter, so nothing runs once onDestroy
            // has cleared it.
            if (OpinionFeedbackFragment.this.webView == null) return;

            OpinionFeedbackFragment.this.webView.loadUrl(jSBuilder.toString());
            // The 500 ms delay gives the injected script time to run before setVisible is called;
            // the runnable checks the field again because the fragment may be destroyed in
            // between.
            OpinionFeedbackFragment.this.webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OpinionFeedbackFragment.this.webView == null) return;

                    OpinionFeedbackFragment.this.webView.loadUrl("javascript: " +
                            "window.CallToAnAndroidFunction.setVisible()");
                }
            }, 500);
        }
    }
    /**************************************************************************************/
    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress (0 to 100) is multiplied by 1000, so 50% is passed to the activity as
            // 50000.
            if (mActivity != null)
                mActivity.setProgress(newProgress * 1000);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Handle the title received from the HTML page
            super.onReceivedTitle(view, title);

            // Matches not-found titles by substring; for example "Error 404 - File" contains "404"
            // and switches to the not-found text, as would any title merely containing those
            // digits.
            if (title.contains("The page cannot be found") ||
                    title.contains("網頁無法使用") ||
                    title.contains("Not Found") ||
                    title.contains("404")) {

                // Stops loading before swapping the WebView for the not-found text.
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);
                if (tv_web_not_found != null &&
                        tv_web_not_found.getVisibility() != View.VISIBLE)
                    tv_web_not_found.setVisibility(View.VISIBLE);
            }
        }
    }
    /**************************************************************************************/
    public class MyJavaScriptInterface {
        /**
         * Exposed to page script as CallToAnAndroidFunction.setVisible; bridge calls arrive on a
         * background thread, so the visibility change is posted to the UI thread.
         */
        @JavascriptInterface
        public void setVisible() {
            if (mActivity == null ||
                    OpinionFeedbackFragment.this.webView == null) return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because onDestroy may clear the field between posting and
                    // running.
                    if (OpinionFeedbackFragment.this.webView == null) return;

                    OpinionFeedbackFragment.this.webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
