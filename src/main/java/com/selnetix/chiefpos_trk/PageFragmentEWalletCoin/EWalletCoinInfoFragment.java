/*
 * Shows the e-wallet info page by loading AppData.app49 into a WebView, using the same WebView
 * settings and network-check dialog as the deposit page. If app49 is already set, it loads at
 * once. Otherwise GetAppDataAsync.loadThenOnUiThread is given a Runnable that loads app49 later.
 * The context and activity are cached lazily in onViewCreated and onResume and cleared in
 * onDestroy. The Runnable reads the webView field that onDestroy clears.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletCoin;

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


/**
 * The public fields are filled from the host when null and set to null again in onDestroy.
 */
public class EWalletCoinInfoFragment extends BaseFragment {
    public Context mContext;
    public Activity mActivity;

    public WebView webView;

    public EWalletCoinInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet_coin_info, null);

        webView = (WebView) view.findViewById(R.id.wv_ewallet_info);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // These settings match the deposit page: JavaScript and window opening are on, the page
        // fits the screen width, and pinch zoom works with its buttons hidden.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing webView here is what the Runnable in onViewCreated checks before it loads.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The context must be cached before the page-name lookup below, because onResume runs only
        // after onViewCreated.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_ewallet_info));

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The page loads at once only when app49 is a non-empty string. If it is null or "",
            // the app data is fetched first.
            if (AppData.app49 != null && !AppData.app49.equals("")) {
                webView.loadUrl(AppData.app49);
            } else {
                // Unlike the deposit page, this call does not wait for a result. The Runnable
                // decides whether to load when it runs.
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy sets webView to null, so if the Runnable runs after that it
                        // returns without loading.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app49);
                    }
                });
            }
        } else {
            // Without a connection, a dialog that cannot be cancelled is shown, and its only
            // button pops the back stack through GlobalData.fm.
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
