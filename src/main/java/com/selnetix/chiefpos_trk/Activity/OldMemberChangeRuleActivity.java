/*
 * Shows the old-member change rules in a WebView whose address is picked by the "SOURCE" extra:
 * "TRK_BASEBALL" reads AppData.app47 and "TRK_KART" reads AppData.app48. When that address is
 * empty and the device is online, it runs GetAppDataAsync, waits for it, and on result "00" reads
 * the address again and loads it. Offline, a dialog closes the screen. While the screen is in
 * front, a receiver for "API_RESPONSE_CODE_FAILED" shows any non-"00" API code as an error dialog
 * and then goes back.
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

import java.util.concurrent.ExecutionException;

public class OldMemberChangeRuleActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_member_login_rule);
        findViews(this);
    }

    private void findViews(final Context context)
    {
        Button bt_back = (Button) findViewById(R.id.bt_back);
        // The back button runs the normal back handling, which finishes this screen.
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        WebView wv = (WebView) findViewById(R.id.wv_old_member_login_rule);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // another app.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(true);

        //取得來自誰的Intent
        String source = (String) getIntent().getExtras().getSerializable("SOURCE");
        String getUrl = "";
        // Any other source value leaves getUrl as "", so it takes the fetch path below.
        if (source.equals("TRK_BASEBALL"))
        {
            getUrl = AppData.app47;
        }
        else if (source.equals("TRK_KART"))
        {
            getUrl = AppData.app48;
        }

        //利用網路判斷資訊
        try
        {
            if (CheckUtils.checkInternetConnection(context))
            {
                //有連接網路
                //若沒有取得網址資料
                if ((getUrl == null) || (getUrl.equals("")))
                {
                    GetAppDataAsync getAppDataAsync = new GetAppDataAsync(context, false);
                    // get() blocks the calling UI thread until GetAppDataAsync finishes, and the
                    // onCreate work waits with it.
                    String result = (String) getAppDataAsync.execute().get();

                    //若執行了AsyncTask而且沒有發生錯誤，就執行loadUrl
                    if ((result != null) && (result.equals("00")))
                    {
                        // The address is picked again by the same source rule. For "TRK_KART" with
                        // an empty app48 and result "00", app48 is read again after the task and
                        // loaded. Any other result loads nothing and leaves the page blank.
                        getUrl = source.equals("TRK_BASEBALL") ? AppData.app47 : (source.equals("TRK_KART") ? AppData.app48 : getUrl);
                        wv.loadUrl(getUrl);
                    }
                }
                else
                {
                    //若有網址就執行loadUrl
                    wv.loadUrl(getUrl);
                }
            }
            else
            {
                //沒有連接到網路
                new AlertDialog.Builder(context)
                        .setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                OldMemberChangeRuleActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        catch (InterruptedException | ExecutionException e)
        {
            // An interrupted or failed wait is only logged, so the WebView stays empty.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //註冊API return value 的broadcast
        BroadcastMSG.registerAppReceiver(this, getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (getErrorCodeReturn != null)
        {
            unregisterReceiver(getErrorCodeReturn);
        }
    }

    public BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //來自API 的 response code
            String api_response_code = intent.getStringExtra("ApiResponseCode");

            // Only codes other than "00" raise the dialog; a "00" broadcast is ignored.
            if (!api_response_code.equals("00"))
            {
                String api_response_errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String message = ErrorData.buildErrorMsg(api_response_code, (api_response_errorMsg == null || api_response_errorMsg.equals("")) ? "" : api_response_errorMsg);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                // After dismissal the screen goes back, closing the rules page.
                                onBackPressed();
                            }
                        })
                        .show();
            }
        }
    };
}
