/*
 * Shows the web page at the shared address AppData.app09 inside a WebView that onCreateView
 * configures. onViewCreated sets the page title from a fixed string resource. It then loads the
 * stored address, or, while that address is null or empty, has GetAppDataAsync fetch app data and
 * loads the page from the Runnable given to it. Without a network connection, a dialog that cannot
 * be cancelled pops this page off the shared back stack. The shared header views are left
 * untouched here.
 */
package com.selnetix.chiefpos_trk.PageFragmentAboutChengYo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


public class AboutChengYoFragment extends BaseFragment {

    public Context mContext;
    public Activity mActivity;

    // WebView
    public WebView webView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is null, so the fragment framework, not the inflater, attaches the view to
        // container.
        View view = inflater.inflate(R.layout.fragment_about_cheng_yo, null);

        /* 取得 WebView 對象 */
        webView = (WebView)view.findViewById(R.id.wv_about_cheng_yo_fragment);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled and may open windows without a user gesture. File URLs may reach
        // neither other files nor other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A plain WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient( new WebChromeClient());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release memory
        mContext = null;
        mActivity = null;
        // Clearing webView makes a late fetch callback skip the load, because the Runnable checks
        // it for null.
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get Context
        if (mContext == null) {
            // The fields are refilled only when null, which keeps the values from onViewCreated.
            mContext = getContext();
        }

        // Get Activity's Context
        if (mActivity == null) {
            mActivity = getActivity();
        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        // Get Activity's Context
        if (mActivity == null) {
            mActivity = getActivity();
        }



        // 設定畫面 Title (字串 ID)
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_about));

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The address is the same AppData.app09 that AboutAppFragment uses, so a fetch made by
            // either page serves both.
            if (AppData.app09 == null || AppData.app09.equals("")) {
                // Get API Data

                if (mContext == null) {
                    // Activity not found
                    return;
                }

                // The Runnable loads the page once GetAppDataAsync has run.
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // Load WebView
                        if (webView != null) {
                            webView.loadUrl(AppData.app09);
                        }
                    }
                });

            } else {
                // Load WebView
                if (webView != null) {
                    webView.loadUrl(AppData.app09);
                }
            }
        } else {
            // Network not Connected
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Pops this page from the shared FragmentManager back stack. The
                            // dialog cannot be cancelled, so this button is its only exit.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();

            return;
        }

    }



}
