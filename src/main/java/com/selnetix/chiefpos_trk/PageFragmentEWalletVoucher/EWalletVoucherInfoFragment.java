/*
 * Shows an e-wallet info page by loading the URL held in AppData.app50 into a WebView.
 * onCreateView builds and configures the WebView, and onViewCreated caches the context and
 * activity and sets the title bar. It then either shows a no-network dialog that leaves the page,
 * or loads the URL, first fetching app data from the server when that URL is null or empty.
 * onDestroy clears the held references, and the fetch callback checks webView, so a result
 * arriving after destruction is ignored.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher;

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


public class EWalletVoucherInfoFragment extends BaseFragment
{
    public Context mContext;
    public Activity mActivity;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root view's layout_* attributes are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.fragment_ewallet_voucher_info, null);
        webView = rootView.findViewById(R.id.wv_ewallet_voucher_info);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport scales the page so its full width fits the
        // screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  //支援通過JS開啟新視窗

        // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onDestroy nulls these fields, so they are fetched again here whenever they are missing.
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
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // On first display this runs before onResume, and mContext is used right below, so it must
        // be filled here.
        if(mContext == null)
        {
            mContext = getContext();
        }
        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        //-------------------------------------------------
        //設定 標題列
        String pageName = mContext.getResources().getString(R.string.page_ewallet_info);
        ViewControl.setPageName_string(pageName);
        //-------------------------------------------------

        boolean isNetWorkConnect = CheckUtils.checkInternetConnection(mContext);

        if(!isNetWorkConnect)
        {
            // The dialog cannot be dismissed by tapping outside it; its only button pops the back
            // stack, so the user always leaves this page.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false);
            builder.show();
        }
        else
        {
            // 若 url 為空，自動重新取資料
            if(AppData.app50 == null || AppData.app50.equals(""))
            {
                //-----------------------------------------
                //向 server 要資料
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The fetch can finish after onDestroy has nulled webView; in that case
                        // nothing is loaded.
                        if (webView == null) return;
                        webView.loadUrl(AppData.app50);
                    }
                });
            }
            else
            {
                // A cached, non-empty URL is loaded at once without contacting the server.
                webView.loadUrl(AppData.app50);
            }
        }
    }
}
