/*
 * Shows a web page in a WebView inside the news area. onCreateView builds and configures the view,
 * and onViewCreated caches the context and activity, sets the page title and checks the network.
 * With a network it loads AppData.app44 at once, or first runs GetAppDataAsync.loadThenOnUiThread
 * when the value is null or empty. Without a network it shows a blocking dialog that leaves the
 * page. onDestroy clears the view and context references, so a deferred load callback must check
 * webView before using it.
 */
package com.selnetix.chiefpos_trk.PageFragmentNews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


/**
 * 開啟 WebView，
 * 讀取網址來源在 AppData.app44 裡，
 * 沒有網址時先執行 GetAppDataAsync 取得
 */

public class NewsWebviewFragment extends BaseFragment{
    public WebView webView;
    public Context mContext;
    public Activity mActivity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_webview, null);

        webView = (WebView) view.findViewById(R.id.wv_news_webview);
        // JavaScript is turned on for the loaded page, and scripts may open windows without a user
        // gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport makes the page start zoomed out to fit its
        // full width on screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A WebViewClient keeps followed links inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        return view;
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
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_news")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        if( CheckUtils.checkInternetConnection( mContext )){
            String app44 = AppData.app44;
            // Both null and "" count as having no URL yet and trigger a data load first.
            if(app44==null || app44.equals("")){
                // The callback reads AppData.app44 again after the load instead of using the empty
                // local copy. It returns if onDestroy has already cleared webView.
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        if(webView == null) return;
                        webView.loadUrl(AppData.app44);
                    }
                });
            }else{
                webView.loadUrl(AppData.app44);
            }
        } else { // 沒有網路
            // Without a network nothing is loaded; the non-cancelable dialog's only button pops
            // the back stack.
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            final int dialog_not_connect_network_msg = SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg");
            final int text_understand = SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand");
            builder.setMessage(dialog_not_connect_network_msg)
                    .setPositiveButton(text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
