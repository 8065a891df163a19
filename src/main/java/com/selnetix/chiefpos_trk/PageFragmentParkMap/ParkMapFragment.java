/*
 * Shows a web page in a WebView, taking its address from the shared AppData.app43 field.
 * onCreateView configures the WebView. onResume and onViewCreated fill the cached context and
 * activity. onViewCreated then sets the shared page header and takes one of three paths: it loads
 * the page, fetches app data first when the address is still empty, or shows a dialog when there
 * is no connection. onDestroy clears the cached references, so the deferred load callback must
 * check webView before using it.
 */
package com.selnetix.chiefpos_trk.PageFragmentParkMap;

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


public class ParkMapFragment extends BaseFragment
{
    public Context mContext;
    public Activity mActivity;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with a null parent, so the returned root is not attached here;
        // the fragment manager attaches the view that onCreateView returns.
        View rootView = inflater.inflate(R.layout.fragment_online_buy_ticket, null);
        webView = (WebView) rootView.findViewById(R.id.wv_online_buy_ticket);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport makes a page that is wider than the screen
        // open zoomed out to fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays enabled, while the next setting hides the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing these leaves the destroyed fragment holding no activity or view, so any code
        // that runs afterwards has to check for null.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each reference is filled only when it is unset, so a value already cached by
        // onViewCreated is kept.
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

        // The title is looked up by resource name through SwitchLanguage, and the result is used
        // as a string resource id. After that the shared title text view is hidden and the small
        // logo is shown in its place.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_park_map")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // An empty or null address means app data is not fetched yet. It is fetched off the
            // UI thread, and the page loads only when the result is "00"; otherwise the WebView
            // stays blank.
            if (AppData.app43 == null || AppData.app43.equals(""))
            {
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The fetch can finish after onDestroy has set webView to null; in that
                        // case the load is skipped.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app43);
                    }
                });
            }
            else
            {
                webView.loadUrl(AppData.app43);
            }
        }
        else
        {
            // When there is no connection, the dialog can't be dismissed with back or an outside
            // touch. Its one button pops this fragment off the shared fragment manager's back
            // stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener()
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
