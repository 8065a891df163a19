/*
 * Shows a web page in a WebView, using the address held in AppData.app37. onCreateView sets up the
 * WebView, and onViewCreated fills mContext and mActivity and sets the page name before loading
 * anything. When a connection exists, the page loads at once if app37 is non-empty. Otherwise a
 * callback goes to GetAppDataAsync.loadThenOnUiThread and loads the page later. With no
 * connection, a dialog that cannot be dismissed sends the user back through GlobalData.fm.
 * onDestroy clears the stored references, which the deferred callback must allow for.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWallet;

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
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


public class EWalletInfoFragment extends BaseFragment {

    //初始物件
    public WebView webView;

    //初始全域變數
    public Context mContext;
    public Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ewallet_info, null);

        webView = (WebView)view.findViewById(R.id.wv_ewallet_info);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode lets a page built for wide screens open zoomed
        // out to fit the WebView width.
        webView.getSettings().setUseWideViewPort(true);

        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);//允許縮放
        // Pinch zoom stays enabled from the line above, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;

        // The deferred load callback checks webView for null, because it may run after this clears
        // it.
        webView = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        // These references are only cleared in onDestroy, so here they are refilled only if that
        // has happened.
        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_ewallet_info));

        if (CheckUtils.checkInternetConnection(mContext)){
            //app37 為空時先重新取得 App 資料再載入
            if (AppData.app37 != null && !AppData.app37.equals("")){
                // Loads at once only when app37 is neither null nor the empty string.
                webView.loadUrl(AppData.app37);
            }else {
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The app data request may finish after onDestroy has nulled webView, so
                        // the load is dropped then.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app37);
                    }
                });
            }

        }else{
            // Because the dialog cannot be cancelled, the only way out is the button, which pops
            // the back stack and leaves this page.
            new AlertDialog.Builder(mContext)
            .setMessage(R.string.dialog_not_connect_network_msg)
            .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                GlobalData.fm.popBackStack();
                }
            })
            .setCancelable(false)
            .show();
        }

    }

}
