/*
 * Shows a web page in a WebView whose address comes from AppData.app09, with a back button and an
 * error dialog. onCreate inflates the layout and calls findViews, which sets up the WebView and
 * then takes one of three paths: load the stored address, fetch app data through GetAppDataAsync
 * and load the address in its callback, or, with no connection, show a dialog that closes the
 * screen. Between onResume and onStop, getErrorCodeReturn listens for API_RESPONSE_CODE_FAILED
 * broadcasts, shows the built error message and then goes back.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

/*
 * activity_about_cheng_yo.xml
 *      */
public class AboutChengYoActivity extends AppCompatActivity {

    /**
     * onCreate。
     * @param savedInstanceState 保留最新狀態
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_cheng_yo);
        findViews(this);
    }
    
    /**
    <<findViews>>。
     * 利用在activity_about_cheng_yo.xml的id來完成http連接
     * @param context    通關於訪問應用程序的特定資源，這是一個abstract class實現的類，透過getApplicationContext()方法可以獲得。
     * */
    private void findViews(final Context context) {

        Button btBack = (Button) findViewById(R.id.bt_about_cheng_yo_back);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button uses the same path as the system back key, so both leave the
                // screen the same way.
                onBackPressed();
            }
        });

        // 連http
        WebView webView = (WebView) findViewById(R.id.wv_about_cheng_yo);
        // JavaScript is on, and overview mode together with the wide viewport makes the page open
        // zoomed out to its full width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// another app, and the WebChromeClient supplies the browser UI callbacks.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            // The network is checked first so that an offline user gets a dialog instead of a
            // failed page load.
            if (CheckUtils.checkInternetConnection(context)) {
                // A null or empty app09 sends the code to GetAppDataAsync first. The Runnable
                // reads AppData.app09 when it runs, not when it is created, so it sees whatever
                // value is there at that moment.
                if (AppData.app09 != null && !AppData.app09.equals("")) {
                    webView.loadUrl(AppData.app09);
                } else {
                    GetAppDataAsync.loadThenOnUiThread(context, this, new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(AppData.app09);
                        }
                    });
                }
            } else {
                // The dialog cannot be cancelled, so its only button is the way out, and that
                // button finishes the activity.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AboutChengYoActivity.this.finish();
                            }
                        }).setCancelable(false)
                        .show();
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed in onStop, so error broadcasts only reach this
        // screen while it is active.
        BroadcastMSG.registerAppReceiver(this, getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getErrorCodeReturn!= null) {
            unregisterReceiver(getErrorCodeReturn);
        }
    }
    
    /**
     <<getErrorCodeReturn>>。
     * 當返回值出現錯誤
     * */
    public BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {
        /**
         * onReceive。
         * @param intent 廣播回傳的訊息
         * */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String ErrorCode = intent.getStringExtra("ApiResponseCode");
            // Code "00" is ignored. Any other code produces a dialog.
            if (!ErrorCode.equals("00")) {
                String ErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing message becomes an empty string before it is passed to
                // ErrorData.buildErrorMsg.
                if (ErrorMsg == null || ErrorMsg.equals(""))
                    ErrorMsg = "";
                String msg = ErrorData.buildErrorMsg(ErrorCode, ErrorMsg);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // After the dialog closes, the screen goes back, so the page is
                                // not left showing after an API failure.
                                AboutChengYoActivity.this.onBackPressed();
                            }
                        }).show();
            }
        }
    };
}
