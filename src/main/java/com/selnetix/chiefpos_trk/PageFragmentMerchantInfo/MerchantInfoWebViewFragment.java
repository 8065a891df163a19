/*
 * Shows a web page for one merchant item inside a WebView. onCreateView sets up the WebView:
 * JavaScript is on, the page fits a wide viewport, pinch zoom works without on-screen buttons, and
 * file pages cannot reach across origins. onViewCreated then updates the shared header and reads
 * the MerchantInfoItem from the fragment arguments. If the device is online, it loads the item's
 * getT421110 value; if offline, it shows a dialog whose only button leaves the page. mContext and
 * mActivity are cached lazily in onViewCreated and onResume and are cleared in onDestroy, together
 * with webView.
 */
package com.selnetix.chiefpos_trk.PageFragmentMerchantInfo;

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
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.MerchantInfoItem;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


public class MerchantInfoWebViewFragment extends BaseFragment {

    public WebView webView;
    /**
     * Cached context and activity, filled in onViewCreated or onResume when null and set back to
     * null in onDestroy.
     */
    public Context mContext;
    public Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container , Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_merchant_info_webview,null);
        webView = (WebView) view.findViewById(R.id.wv_merchant_info_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);         // need this for display zoom controls
        webView.getSettings().setDisplayZoomControls(false);        // -- hide the on-screen zoom buttons --
        // With both flags off, a page loaded from a file URL can reach neither other origins nor
        // other file URLs.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        // Clearing webView lets the deferred Runnable passed to loadThenOnUiThread see null and
        // skip loading after the fragment is gone.
        webView = null ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the cached references with the same lazy rule as onViewCreated.
        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        // The title string is found by resource name through SwitchLanguage; the shared title text
        // is then hidden and the small logo is shown instead.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_brand_info")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        Bundle bundle = getArguments();
        // Without arguments nothing is loaded, so the WebView stays blank.
        if(bundle == null){
            return;
        }
        MerchantInfoItem merchantInfoItem = (MerchantInfoItem)bundle.getSerializable("MerchantInfoItemBundle");
        String url = merchantInfoItem.getT421110();

        if(CheckUtils.checkInternetConnection(mContext)){   //  -- With Internet connection --
            if( (url == null) || url.equals("") ){
                // On a null or empty value, loading is deferred to a Runnable handed to
                // GetAppDataAsync.loadThenOnUiThread. That Runnable loads the url captured here.
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        if(webView == null) return;
                        webView.loadUrl( url );
                    }
                });

            }else{
                webView.loadUrl( url );
            }

        }else{      //   -- No Internet connection --
            // Offline path: the dialog cannot be cancelled, so its single button, which pops the
            // back stack through GlobalData.fm, is the only way out.
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext , "string" , "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext , "string" , "text_understand"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalData.fm.popBackStack();
                                }
                            })
                    .setCancelable(false).show();
        }
    }
}
