/*
 * Shows the web page at AppData.app06 in an embedded WebView. onCreateView configures the WebView.
 * onViewCreated sets the page title, checks connectivity, and either loads the stored address or
 * fetches app data first through GetAppDataAsync.loadThenOnUiThread and loads the address in the
 * callback. Without a connection, a non-cancelable dialog leads back through the back stack. The
 * context, activity and WebView references are cleared in onDestroy.
 */
package com.selnetix.chiefpos_trk.PageFragmentInvoiceCheck;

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


public class InvoiceCheckFragment extends BaseFragment {

    public Context mContext;
    public Activity mActivity;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = inflater.inflate(R.layout.fragment_invoice_check, null);

        webView = (WebView) layoutView.findViewById(R.id.wv_invoice_check);
        // JavaScript is enabled, wide viewport with overview mode scales the page to the screen
        // width, and the plain WebViewClient keeps navigation inside this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom works without on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        return layoutView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared so the fragment no longer holds the Activity or view; the fetch callback may run
        // afterwards and must then find webView null.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Filled only when null, because onViewCreated may already have set them.
        if( mContext == null)
            mContext = getContext();
        if( mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if( mContext == null)
            mContext = getContext();
        if( mActivity == null)
            mActivity = getActivity();

        // The title comes straight from a string resource; the header views are left as they are.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_invoice_check));
        if (CheckUtils.checkInternetConnection(mContext))
        {
            // A null or empty address means app data is not loaded yet.
            if (AppData.app06 != null &&
                    !AppData.app06.equals(""))
            {
                // onCreateView runs before onViewCreated, so webView is already set here.
                webView.loadUrl(AppData.app06);
            }
            else
            {
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The fetch finishes later, and onDestroy may have nulled webView by then.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app06);
                    }
                });
            }
        }
        else
        {
            // The dialog is non-cancelable, so its button, which pops the back stack, is the only
            // way to dismiss it.
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(
                    R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }
}
