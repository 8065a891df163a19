/*
 * Shows the online ticket purchase page inside a WebView, signed in with the member's stored
 * credentials. onCreateView configures the WebView and attaches MyWebViewClient, and onViewCreated
 * sets the title bar and builds the page URL. If AppData.app41 is not yet known, it is fetched
 * first and the URL is built inside the callback. Without a network connection, a non-cancelable
 * dialog pops the fragment off the back stack instead of loading anything.
 */
package com.selnetix.chiefpos_trk.PageFragmentOnlineBuyTicket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

import java.net.URISyntaxException;

/**
 * Fragment that hosts the purchase page and routes link clicks through its own WebViewClient.
 */
public class OnlineBuyTicketFragment extends BaseFragment {

    public WebView webView;

    /**
     * Cached by onResume and onViewCreated when null, and cleared in onDestroy, so the fragment
     * holds no Activity after destruction.
     */
    public Context mContext;
    public Activity mActivity;

    public OnlineBuyTicketFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout root's own layout params are not applied from
        // a container.
        View v = inflater.inflate(R.layout.fragment_online_buy_ticket, null);

        // Initial
        webView = v.findViewById(R.id.wv_online_buy_ticket);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Installs the client that decides which navigations stay inside the WebView.
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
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

        // The fetch callback checks webView for null, so a page fetch that finishes after destroy
        // loads nothing.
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
                mActivity, "string", "page_online_buy_ticket")));
        // The title text is hidden and the small logo shown, so the page name set above is not
        // displayed.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        /** 設定標題列 End  */

        /** 設定版面 Start */

        if(CheckUtils.checkInternetConnection(mContext)) {
            // A null or empty page address means app data has not been loaded yet, so the URL is
            // built only after GetAppDataAsync finishes.
            if (AppData.app41 == null || AppData.app41.equals("")) {
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null) {
                            String lid = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            String spar = Uri.encode(SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw));
                            String p;

                            if(AppData.app41.contains("?"))
                                p = "&APP=Y&LID=" + lid + "&SP=" + spar;
                            else
                                p = "?APP=Y&LID=" + lid + "&SP=" + spar;

                            webView.loadUrl(AppData.app41 + p);
                        }
                    }
                });
            } else {
                // Same URL building as the callback above, run at once because the address is
                // already available.
                if (webView != null) {
                    String lid = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                    String spar = Uri.encode(SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw));
                    String p;

                    if(AppData.app41.contains("?"))
                        p = "&APP=Y&LID=" + lid + "&SP=" + spar;
                    else
                        p = "?APP=Y&LID=" + lid + "&SP=" + spar;

                    webView.loadUrl(AppData.app41 + p);
                }
            }

        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(
                            SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismissing the no-network dialog leaves this page through
                                    // the shared FragmentManager.
                                    GlobalData.fm.popBackStack();
                                }
                            }).setCancelable(false).show();
        }

        /** 設定版面 End  */

    }


    public class MyWebViewClient extends WebViewClient{

        private MyWebViewClient() {}

        /**
         * Returns false only for URLs beginning with "http", which keeps them loading in the
         * WebView; every other URL is consumed by returning true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("###", "shouldOverrideUrlLoading." + "url = " + url);

            if (url.startsWith("http") || url.startsWith("https")) {
                return false;
            }

            // Otherwise allow the OS to handle it
            else if (url.startsWith("intent")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Only the action, data and package are copied from the parsed intent, so any
                    // extras or flags in the intent: URL are dropped.
                    Intent i = new Intent(intent.getAction());
                    i.setData(intent.getData());
                    i.setPackage(intent.getPackage());

                    // A malformed URI or no matching activity is caught and ignored, and the URL
                    // is still reported as handled.
                    startActivity(i);

                } catch (URISyntaxException | ActivityNotFoundException e) {
                }
            }

            // Schemes other than http and intent fall through here and are neither loaded nor
            // passed on.
            return true;
        }
    }
}
