/*
 * Shows a deposit page in a WebView. The URL is built by appending the stored member card number,
 * the login password and the member merchant ID as query parameters to AppData.app51. If that base
 * URL is still empty, GetAppDataAsync loads the app data first and a Runnable builds and loads the
 * URL afterwards. Without a network connection, a dialog that cannot be cancelled leaves the page
 * by popping the back stack. Context and activity references are filled in onViewCreated and
 * onResume and cleared in onDestroy.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletCoin;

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
import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

public class EWalletCoinDepositFragment extends BaseFragment {
    public Context mContext;
    public Activity mActivity;

    public WebView webView;

    public EWalletCoinDepositFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet_coin_deposit, null);

        // Sends the analytics event on every view creation, so it fires again when the view is
        // recreated.
        GAUtils.sendGAEvent(getContext(), "coin_buy");

        webView = (WebView) view.findViewById(R.id.wv_ewallet_deposit);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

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
        // The references are filled again if they were cleared but the fragment resumes.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onResume, so the context must be fetched here for the calls
        // below.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_ewallet_deposit));

        String number = SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);
        // The password is URI-encoded so characters such as & or = cannot split the query. The
        // number and merchant ID are appended as read.
        String password = Uri.encode(SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw));
        String memberMerchantID = ConnectData.getMemberMerchantID(mContext);

        if (CheckUtils.checkInternetConnection(mContext)) {
            if (AppData.app51 != null && !AppData.app51.equals("")) {
                String url_tmp = AppData.app51.contains("?") ?
                        "&T0200=" + number + "&T0232=" + password + "&T4200=" + memberMerchantID :
                        "?T0200=" + number + "&T0232=" + password + "&T4200=" + memberMerchantID;
                webView.loadUrl(AppData.app51 + url_tmp);
            } else {
                // The page loads only after the app data fetch completes and the Runnable runs on
                // the UI thread.
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been destroyed during the fetch, which nulls
                        // webView.
                        if (webView == null) return;
                        String url_tmp = AppData.app51.contains("?") ?
                                "&T0200=" + number + "&T0232=" + password + "&T4200=" + memberMerchantID :
                                "?T0200=" + number + "&T0232=" + password + "&T4200=" + memberMerchantID;
                        webView.loadUrl(AppData.app51 + url_tmp);
                    }
                });
            }
        } else {
            // setCancelable(false) leaves the button as the only way to close the dialog, and
            // pressing it pops the back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }
}
