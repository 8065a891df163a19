/*
 * Shows the web page whose address is held in AppData.app46 inside an embedded WebView.
 * onCreateView inflates the layout and configures the WebView. onViewCreated then updates the
 * shared header views in GlobalData and checks connectivity. When online it either loads the
 * stored address at once or passes a callback to GetAppDataAsync.loadThenOnUiThread that loads the
 * address after app data is fetched. mContext, mActivity and webView are filled in the lifecycle
 * callbacks and set to null in onDestroy, which is why the deferred callback checks webView before
 * using it.
 */
package com.selnetix.chiefpos_trk.PageFragmentGYMCoach;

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


public class GYMCoachFragment extends BaseFragment {

    public Context mContext;
    public Activity mActivity;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = inflater.inflate(R.layout.fragment_gym_coach, null);

        webView = (WebView) layoutView.findViewById(R.id.wv_gym_coach);
        // JavaScript is on, and wide viewport plus overview mode lay the page out at its own width
        // and scale it to fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        return layoutView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dropping these references lets the Activity and view be collected; the page-load
        // callback may still run later and then finds webView null.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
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

        // The title string resource is looked up by name through SwitchLanguage; the text title
        // view is then hidden and the small logo shown in its place.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(
                mContext, "string", "page_about_app")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // A null or empty address means app data has not been loaded yet, so it is fetched
            // first.
            if (AppData.app46 != null &&
                    !AppData.app46.equals(""))
            {
                if( webView != null)
                    webView.loadUrl(AppData.app46);
            }
            else
            {
                if( mContext == null)
                    return;
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( webView != null)
                            webView.loadUrl(AppData.app46);
                    }
                });
            }
        }
        else
        {
            // Back and outside touches cannot dismiss this dialog; its only button pops the back
            // stack and leaves this page.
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
