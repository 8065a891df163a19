/*
 * Shows the reservation web page inside an embedded WebView. onCreateView configures the WebView.
 * onViewCreated sets the shared page header, then builds the page address from AppData.app40 plus
 * the stored member id and URI-encoded login password, and loads it. When app40 is not known yet,
 * GetAppDataAsync fetches the app data first and the load runs in its callback. With no network
 * connection, a non-cancelable dialog pops the shared back stack instead; mContext, mActivity and
 * webView are all set to null in onDestroy.
 */
package com.selnetix.chiefpos_trk.PageFragmentReservation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


public class ReservationFragment extends BaseFragment {
    /**
     * Cached context and activity are filled only when empty, in onViewCreated or onResume, and
     * are read by the async callback below.
     */
    public Context mContext;
    public Activity mActivity;

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservation, null);

        webView = view.findViewById(R.id.wv_reservation);
        // A plain WebViewClient makes links open inside this WebView rather than in a browser.
        // Pages are scaled to fit a wide viewport, and pinch zoom works without on-screen zoom
        // buttons.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // These are cleared together with webView, which lets the callback's webView null check
        // also guard its use of mContext.
        mContext = null;
        mActivity = null;

        webView = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mContext==null)mContext = this.getContext();
        if(mActivity==null)mActivity = this.getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /** 避免getActivity() null pointer */
        if(mContext==null)mContext = this.getContext();
        if(mActivity==null)mActivity = this.getActivity();

        // Page name
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_reservation")));
        // The text title is hidden and the small logo shown; both views are held statically in
        // GlobalData.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        // Little logo
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext)) {
            // A null or empty app40 means the app data has not been fetched; the Runnable passed
            // to loadThenOnUiThread performs the same load as the else branch once data is
            // available.
            if (AppData.app40 == null || AppData.app40.equals("")) {
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment was destroyed before the data arrived, webView is null
                        // and nothing is loaded.
                        if (webView != null) {
                            String idNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            // The password is URI-encoded so characters such as & or = cannot
                            // split the query string; the id is appended as stored.
                            String spNumber = Uri.encode(SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw));
                            String app40 = "";
                            // Parameters join with & when the base already has a query, else with
                            // ?, so page?x=1 becomes page?x=1&APP=Y&LID=<id>&SP=<pw>.
                            if (AppData.app40.contains("?"))
                                app40 = AppData.app40 + "&APP=Y&LID=" + idNumber + "&SP=" + spNumber;
                            else
                                app40 = AppData.app40 + "?APP=Y&LID=" + idNumber + "&SP=" + spNumber;
                            webView.loadUrl(app40);
                        }
                    }
                });
            }
            else {
                if (webView != null) {
                    String idNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                    String spNumber = Uri.encode(SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw));
                    String app40 = "";
                    if (AppData.app40.contains("?"))
                        app40 = AppData.app40 + "&APP=Y&LID=" + idNumber + "&SP=" + spNumber;
                    else
                        app40 = AppData.app40 + "?APP=Y&LID=" + idNumber + "&SP=" + spNumber;
                    webView.loadUrl(app40);
                }
            }
        }

        else {
            // The dialog cannot be dismissed by back or outside taps, so its button, which pops
            // the top entry of the shared FragmentManager, is the only way out.
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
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
