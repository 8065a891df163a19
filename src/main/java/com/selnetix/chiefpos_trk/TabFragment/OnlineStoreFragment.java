/*
 * Shows the online store inside a WebView and signs the member in by appending their stored ID and
 * password as query parameters to the store address kept in AppData.app10. onCreateView builds and
 * configures the WebView. onViewCreated fills in the context and activity, swaps the header title
 * for the small logo, then loads the address at once or, when it is empty, fetches the app data
 * first and loads it in a callback. With no network it shows a dialog that returns to the previous
 * page. onDestroy clears the held references, and the callback checks for that before loading.
 */
package com.selnetix.chiefpos_trk.TabFragment;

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
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


public class OnlineStoreFragment extends BaseFragment {
    /**
     * Context and activity are filled lazily in onResume and onViewCreated when null, and cleared
     * in onDestroy.
     */
    public Context mContext;
    public Activity mActivity;


    //線上商店WebView
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // With a null root the view is not attached here; the fragment manager attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_online_store, null);

        //webView指定實體
        webView = view.findViewById(R.id.wv_online_store_fragment);
        //webview設置
        webView.getSettings().setJavaScriptEnabled(true);//支援讀取 javascript
        // 擴大比例的縮放
        webView.getSettings().setLoadWithOverviewMode(true);
        // 自適應螢幕
        webView.getSettings().setUseWideViewPort(true);
        // 載入網址
        webView.setWebViewClient(new WebViewClient());
        // The plain WebViewClient set just above keeps link navigation inside this view instead of
        // handing it to an external browser.
        webView.setWebChromeClient(new WebChromeClient());
        // 允許js自動開啟視窗
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 內建縮放控制
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // DOM storage lets the store page use its browser-side storage.
        webView.getSettings().setDomStorageEnabled(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        // A null webView makes a pending data-load callback skip loadUrl if the fragment is
        // destroyed before the data arrives.
        webView = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mContext == null) {
            this.mContext = this.getContext();
        }

        if (this.mActivity == null) {
            this.mActivity = this.getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String webUrl;
        if (this.mContext == null) {
            this.mContext = this.getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = this.getActivity();
        }
        // The page name is looked up by resource name through SwitchLanguage, then the text title
        // is hidden and the logo shown in its place.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(
                mContext, "string", "page_online_store")
        ));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        // Both branches build the same address. If app10 already holds a query such as "page?x=1",
        // the result is "page?x=1&APP=Y&LID=<id>&SP=<pw>"; otherwise "?" starts the query. Only
        // the password is URI-encoded, so characters such as "&" in it cannot break the query.
        if(CheckUtils.checkInternetConnection(mContext)){
            //線上商店
            if(AppData.app10 == null || AppData.app10.equals("")){
                //無資料再次取得更新
                if(mContext == null){
                    return;
                }
                // The load runs first and this runnable then executes on the UI thread, reading
                // app10 as the load left it.
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable() {
                    @Override
                    public void run() {
                        if(OnlineStoreFragment.this.webView != null) {
                            String mId = SharePreferencesUtility.getMemberIdNumber(OnlineStoreFragment.this.mContext, SharedFunctions.mMemberIdNumber);
                            String mPw = Uri.encode(SharePreferencesUtility.getMemberLoginPw(OnlineStoreFragment.this.mContext, SharedFunctions.mMemberLoginPw));;
                            String webUrl;
                            //免登入網址
                            if(AppData.app10.contains("?"))
                                webUrl = AppData.app10 + "&APP=Y&LID=" + mId + "&SP=" + mPw;
                            else
                                webUrl = AppData.app10 + "?APP=Y&LID=" + mId + "&SP=" + mPw;

                            OnlineStoreFragment.this.webView.loadUrl(webUrl);
                        }
                    }
                });
            } else {
                // The address is already known, so the page loads straight away without fetching
                // app data.
                if(this.webView != null) {
                    String mId = SharePreferencesUtility.getMemberIdNumber(this.mContext, SharedFunctions.mMemberIdNumber);
                    String mPw = Uri.encode(SharePreferencesUtility.getMemberLoginPw(this.mContext, SharedFunctions.mMemberLoginPw));;
                    //免登入網址
                    if(AppData.app10.contains("?"))
                        webUrl = AppData.app10 + "&APP=Y&LID=" + mId + "&SP=" + mPw;
                    else
                        webUrl = AppData.app10 + "?APP=Y&LID=" + mId + "&SP=" + mPw;

                    this.webView.loadUrl(webUrl);
                }
            }
        } else {
            // The dialog cannot be dismissed by tapping outside, so leaving it always goes through
            // the button, which pops the back stack.
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //返回上一頁
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

}
