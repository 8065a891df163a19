/*
 * Shows a policy page in a WebView and picks the page address from AppData by the SOURCE extra.
 * When that address is still empty, the app data is fetched once with GetAppDataAsync before the
 * page loads. The WebView is hidden whenever a page starts loading. When loading ends, injected
 * script hides the page's top, title, search field and footer. Half a second later, calls through
 * the CallToAnAndroidFunction bridge show and resize the WebView. While the screen is resumed, a
 * receiver for API failures shows an error dialog whose button leaves the screen.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.WebViewJSUtils;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.concurrent.ExecutionException;

public class PolicyRuleActivity extends AppCompatActivity {

    public Context     mContext;
    public Activity    mActivity;
    public WebView     webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_rule);

        // Both fields point to this activity; onDestroy nulls them, and the bridge callbacks check
        // for that and stop once the screen is gone.
        mContext    = this;
        mActivity   = this;

        findViews(mContext);
    }

    private void findViews(Context context) {

        Button backOldPage = (Button) findViewById(R.id.bt_policy_rule_back);
        // Button and title texts are looked up by resource name through SwitchLanguage, so they
        // follow the chosen language.
        backOldPage.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string", "page_add_member")));

        TextView title = (TextView) findViewById(R.id.title_page_policy);
        title.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string", "page_policy")));

        backOldPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });

        webView = (WebView) findViewById(R.id.wv_policy_rule);

        // JavaScript must be on, because onPageFinished injects script and the page calls back
        // through the bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());

        webView.setWebChromeClient(new WebChromeClient());
        // This name must match window.CallToAnAndroidFunction in the script posted from
        // onPageFinished, or setVisible and resize never run.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "CallToAnAndroidFunction");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        String  url = "";

        Bundle bundle = getIntent().getExtras();
        String ruleSource = "";
        // A SOURCE that is not a String throws on the cast and is ignored, which leaves ruleSource
        // empty; a missing SOURCE becomes null and is reset to empty just below.
        try {
            if (bundle != null)
                ruleSource = (String) bundle.getSerializable("SOURCE");
        } catch (Exception ignored){}

        if (ruleSource == null) ruleSource = "";

        // Example: TRK_KART picks AppData.app48, and any other value, including empty, picks
        // app08.
        if (ruleSource.equals("TRK_BASEBALL"))
            url = AppData.app47;
        else if (ruleSource.equals("TRK_KART"))
            url = AppData.app48;
        else
            url = AppData.app08;

        try {
            if (CheckUtils.checkInternetConnection(context)){
                if (url == null || url.equals("")){
                    // Calling get() waits on this thread until the app data fetch ends. Only the
                    // result "00" counts as success, and the address is then picked again from the
                    // refreshed AppData fields.
                    String str = new GetAppDataAsync(context, false).execute().get();
                    if (str != null && str.equals("00")){
                        url = ruleSource.equals("TRK_BASEBALL") ? AppData.app47
                                : ruleSource.equals("TRK_KART") ? AppData.app48 : AppData.app08;
                        webView.loadUrl(url);
                    }
                }else {
                    webView.loadUrl(url);
                }
            }else {
                // Without a connection, the only way out of the dialog is its button, which
                // finishes the activity.
                new AlertDialog.Builder(context).setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setCancelable(false).show();
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //使用自己的webview显示链接类容
            view.loadUrl(url);

            // Returning true tells the WebView the app has handled the navigation, since the
            // address was already loaded in this same view.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The page stays hidden until setVisible is called after the script below has removed
            // the page's top, title, search field and footer.
            view.setVisibility(View.INVISIBLE);

        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            String WV_FunctionHead      = WebViewJSUtils.getWVJSFunctionHead();
            String WV_FunctionBottom    = WebViewJSUtils.getWVJSFunctionBottom();
            String WV_noneTop           = WebViewJSUtils.getWVJSDisplayNoneById("top");
            String WV_noneTitle         = WebViewJSUtils.getWVJSDisplayNoneById("tit_page");
            String WV_hiddenSearch      = WebViewJSUtils.getWVJSDisplayHIDDENByClassName("ui-input-search");
            String WV_noneBottom        = WebViewJSUtils.getWVJSDisplayNoneById("footer");

            // The head and bottom pieces from WebViewJSUtils surround the four hiding statements,
            // and the joined string is loaded as one URL.
            String js = WV_FunctionHead + WV_noneTop + WV_noneTitle + WV_hiddenSearch + WV_noneBottom + WV_FunctionBottom;

            view.loadUrl(js);
            // After a 500 ms delay, the two bridge calls run: the first shows the WebView again
            // and the second sets its size.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {

                    view.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()");
                    view.loadUrl("javascript: window.CallToAnAndroidFunction.resize()");

                }
            }, 500);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            if(errorCode == -10){
                //返回上一层
                GlobalData.fm.popBackStack();
            }
            // Codes from 100 to 399 let loading continue; anything else, for example -2 or 404,
            // stops the view.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
            }
        }
    }

    public class MyJavaScriptInterface {

        @JavascriptInterface
        public void setVisible(){
            // Bridge methods are not called on the UI thread, so both move the view work there
            // with runOnUiThread and check for the nulls left by onDestroy.
            if (mActivity == null) return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    webView.setVisibility(View.VISIBLE);

                }
            });
        }

        @JavascriptInterface
        public void resize(){
            if (mActivity == null) return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null || mContext == null) return;

                    // Example: on a 1080 by 1920 pixel display the WebView gets 1080 by 1870
                    // pixels, placed at x 0, y -200.
                    webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                            mContext.getResources().getDisplayMetrics().widthPixels,
                            mContext.getResources().getDisplayMetrics().heightPixels - 50,
                            0,
                            -200));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered through mContext, the same object that onStop later unregisters it from.
        BroadcastMSG.registerAppReceiver(mContext, getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"));

    }

    @Override
    public void onStop() {
        super.onStop();
        if (getErrorCodeReturn != null) mContext.unregisterReceiver(getErrorCodeReturn);


    }

    /**
     * Only codes other than "00" raise the dialog, and ApiResponseCode must be present, because
     * equals is called on it.
     */
    public BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (!ApiResponseCode.equals("00")){
                // 拿到錯誤訊息
                String response = intent.getStringExtra("ApiResponseErrorMsg");
                // A null message becomes an empty string before ErrorData.buildErrorMsg combines
                // it with the response code.
                response = response == null || response.equals("") ? "" : response;
                String msg = ErrorData.buildErrorMsg(ApiResponseCode, response);


                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.text_error_happen)
                        .setMessage(msg).setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming the error runs onBackPressed, which leaves the policy
                                // page.
                                onBackPressed();

                            }
                        }).show();

            }
        }
    };
}
