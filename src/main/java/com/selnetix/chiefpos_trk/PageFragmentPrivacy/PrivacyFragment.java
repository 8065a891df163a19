/*
 * Shows a web page in a WebView, taking its address from the shared AppData.app08 field.
 * onCreateView configures the WebView. onResume and onViewCreated fill the cached context and
 * activity. onViewCreated then sets the header from the "page_about_app" resource and takes one of
 * three paths: it loads the page directly, fetches app data first when the address is empty, or
 * shows a dialog when there is no connection. onDestroy sets webView to null, so both load paths
 * check it before calling loadUrl.
 */
package com.selnetix.chiefpos_trk.PageFragmentPrivacy;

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


public class PrivacyFragment extends BaseFragment
{
    public Context mContext;
    public Activity mActivity;

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with a null parent; the fragment manager attaches the returned
        // root view itself.
        View rootView = inflater.inflate(R.layout.fragment_privacy, null);

        webView = (WebView) rootView.findViewById(R.id.wv_privacy);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode and a wide viewport make a page wider than the screen open zoomed out to
        // fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link clicks inside this WebView rather than handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available, while the next line hides the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing these leaves the fragment holding no activity or view after destruction; the
        // later load paths test webView for null because of this.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each reference is set only when it is missing, so values cached earlier by onViewCreated
        // are kept.
        if (mContext == null)
        {
            mContext = getContext();
        }
        if (mActivity == null)
        {
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
        {
            mContext = getContext();
        }
        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        // SwitchLanguage resolves the resource name to an id, here using the context, and
        // getString turns that id into the header text. The text view is then hidden and the small
        // logo shown.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_about_app")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // An empty or null address means app data is not fetched yet; it is fetched off the UI
            // thread before the page loads.
            if (AppData.app08 == null || AppData.app08.equals(""))
            {
                if (mContext == null) return;

                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs only on result "00"; the page loads only while onDestroy has not
                        // cleared webView.
                        if (webView != null)
                        {
                            webView.loadUrl(AppData.app08);
                        }
                    }
                });
            }
            else
            {
                // This is the same guard as in the callback, so a webView that is already null is
                // never dereferenced.
                if (webView != null)
                {
                    webView.loadUrl(AppData.app08);
                }
            }
        }
        else
        {
            // Here the message and button texts come straight from R.string ids instead of going
            // through SwitchLanguage. The dialog can't be cancelled, and its button pops this
            // fragment from the shared back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
