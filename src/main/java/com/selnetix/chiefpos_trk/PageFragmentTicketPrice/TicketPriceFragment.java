/*
 * Shows the web page whose address is held in AppData.app42 inside a WebView. onCreateView
 * inflates the layout and configures the WebView. onViewCreated caches the context and activity,
 * switches the header to the logo, and then does one of three things: loads the address directly,
 * loads it from the callback given to GetAppDataAsync.loadThenOnUiThread, or, with no connection,
 * shows a dialog whose only way out pops the back stack. onDestroy clears the cached references
 * and the WebView, so a callback that arrives late finds webView null.
 */
package com.selnetix.chiefpos_trk.PageFragmentTicketPrice;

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


public class TicketPriceFragment extends BaseFragment {

    /**
     * Filled lazily in onViewCreated and onResume because onDestroy sets both to null.
     */
    public Context mContext;
    public Activity mActivity;

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ticket_price, null);

        webView = view.findViewById(R.id.wv_ticket_price);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);//號稱調整頁面到符合螢幕大小
        webView.getSettings().setUseWideViewPort(true);//讓網頁符合螢幕大小
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays enabled, while the next line hides the on-screen zoom buttons.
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

        // Nulling the view makes the load callback return early instead of loading into a
        // destroyed WebView.
        webView = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // SwitchLanguage resolves a resource id from its name, and the resulting string becomes
        // the page name; the text header is then hidden in favour of the small logo.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_ticket_price")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext)) {

            // When app42 is null or empty, app data is fetched first. Only a result of "00" loads
            // the page; any other result or an exception leaves the WebView blank.
            if (AppData.app42 == null || AppData.app42.equals("")) {

                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The callback can run after onDestroy, so it loads nothing once the
                        // WebView has been cleared.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app42);
                    }
                });

            }else{
                webView.loadUrl(AppData.app42);
            }

        } else {
            // The dialog cannot be cancelled, so its button is the only way out, and it leaves
            // this page by popping GlobalData.fm's back stack.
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
