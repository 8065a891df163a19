/*
 * Shows a web page inside a WebView as an app page, with the shared title bar switched to the
 * small logo. onCreateView inflates the layout and configures the WebView. onViewCreated fills
 * mContext and mActivity, updates the title bar views held in GlobalData, and loads the address in
 * AppData.app38; when that field is empty, it first calls GetAppDataAsync with a Runnable that
 * does the load. Without a network connection it shows a dialog whose only button pops the
 * fragment back stack.
 */
package com.selnetix.chiefpos_trk.PageFragmentOfficialWebsite;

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


public class OfficialWebsiteFragment extends BaseFragment {

    /**
     * Set in onCreateView and nulled in onDestroy, which lets the load callback tell whether the
     * view is gone.
     */
    public WebView webView;

    public Context mContext;
    public Activity mActivity;

    public OfficialWebsiteFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_official_website, null);

        //Initial
        webView = v.findViewById(R.id.wv_official_website);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);    // 設定允許各別 webpage 之間存取資料
        return v;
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

        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

        /** 設定標題列 Start */

        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(
                mActivity, "string", "page_official_website")));
        // The title text set just above is hidden and the small logo is shown in its place.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        /** 設定標題列 End  */



        /** 設定版面 Start */

        if(CheckUtils.checkInternetConnection(mContext)) {
            // A null or empty address means app data has not been loaded yet, so the page load is
            // passed as a Runnable to GetAppDataAsync.loadThenOnUiThread.
            if (AppData.app38 == null || AppData.app38.equals("")) {
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can be destroyed before the Runnable runs; onDestroy nulls
                        // webView, so the load is skipped then.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app38);
                    }
                });
            } else {
                webView.loadUrl(AppData.app38);
            }

        } else {
            // Not cancelable, so back or an outside touch cannot dismiss it and the button that
            // leaves this page is the only way out.
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(
                            SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    GlobalData.fm.popBackStack();
                                }
                            }).setCancelable(false).show();
        }

        /** 設定版面 End  */
    }

}
