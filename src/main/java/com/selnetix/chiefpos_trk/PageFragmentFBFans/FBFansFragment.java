package com.selnetix.chiefpos_trk.PageFragmentFBFans;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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


public class FBFansFragment extends BaseFragment
{
    /**
     * Filled in onResume or onViewCreated whenever null, and cleared in onDestroy along with the
     * WebView.
     */
    public Activity mActivity;
    public Context mContext;

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_fb_fans, null);

        webView = view.findViewById(R.id.wv_fb_fans_fragment);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport lays the page out at its declared width and
        // starts it zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowUniversalAccessFromFileURLs(true);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mContext = null;
        mActivity = null;

        // Nulling the WebView lets the GetAppDataAsync callback tell that the view is gone and
        // skip loading.
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(mContext == null)
        {
            mContext = getContext();
        }
        if(mActivity == null)
        {
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null)
        {
            mContext = getContext();
        }
        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        // 設定標題
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_fb_fans")));
        // The title text view is hidden right after its text is set, and the small logo is shown
        // in its place.
        GlobalData.tv_page_name.setVisibility(View.GONE);

        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if(CheckUtils.checkInternetConnection(mContext)) {
            // 應用程式參數尚未載入時, 先取得參數設定檔
            if (AppData.app37 == null || AppData.app37.equals("")) {


                if(mContext == null) {
                    return;
                }

                // 取得應用程式參數設定檔
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed while the app data was loading; the
                        // null set by onDestroy marks that case. AppData.app37 is read again here,
                        // at run time, after the load.
                        if (webView != null) {

                            // 作 Deep Link 的判斷
                            String mAppUrl = AppData.app37;
                            if (mAppUrl.contains("fb://")) {
                                mAppUrl = mAppUrl.replace("fb://", "https://");
                            }

                            webView.loadUrl(mAppUrl);
                        }
                    }
                });
            }
            else {
                // Same loading steps as the callback, run at once because the address is already
                // known.
                if (webView != null) {

                    // 作 Deep Link 的判斷
                    String mAppUrl = AppData.app37;
                    if (mAppUrl.contains("fb://")) {
                        mAppUrl = mAppUrl.replace("fb://", "https://");
                    }

                    webView.loadUrl(mAppUrl);
                }
            }
        }
        else
        {
            // 警告 dialog
            new AlertDialog
                    .Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        // The dialog cannot be cancelled, so this button is the only way out, and
                        // it leaves the page.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Pop up (back) the fragment.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
