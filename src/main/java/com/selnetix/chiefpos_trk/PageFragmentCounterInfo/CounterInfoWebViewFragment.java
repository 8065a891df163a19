/*
 * Shows one counter item's web page in a WebView. CounterInfoFragment passes the selected item in
 * the arguments under "CounterInfoItemBundle", and the address comes from getT421410. onCreateView
 * sets up the WebView. onViewCreated sets the header, then loads the address when online and
 * non-empty; otherwise it runs GetAppDataAsync and loads in the callback. When offline, a dialog
 * that cannot be cancelled pops the back stack. onDestroy nulls the references, and the callback
 * checks the WebView before using it.
 */
package com.selnetix.chiefpos_trk.PageFragmentCounterInfo;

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
import com.selnetix.chiefpos_trk.InfoItem.CounterInfoItem;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;


/**
 * <h1>Counter Info 網頁</h1>
 * CounterInfoWebViewFragment
 * 以WebView顯示所選 Counter Info 的網址
 *
 */
public class CounterInfoWebViewFragment extends BaseFragment
{
    /**
     * Fragment使用的內容
     */
    public Context mContext;

    /**
     * Fragment使用的Activity
     */
    public Activity mActivity;

    /**
     * Created in onCreateView and nulled in onDestroy. The deferred callback checks it before
     * loading.
     */
    public WebView webView;

    /**
     * 指定R.layout對應的xml
     * @param inflater - layout inflater 對layout進行參照
     * @param container - 顯示物件的容器
     * @return View - 根據id回傳XML
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View counterInfoView = inflater.inflate(R.layout.fragment_counter_info_webview, null);

        webView = counterInfoView.findViewById(R.id.wv_counter_info_webview);

        // JavaScript is on, and the page is laid out at its wide viewport, then zoomed out to fit
        // the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Navigation stays inside this WebView, and script may open windows.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Pinch zoom is allowed without on-screen buttons. File URLs may not read other files or
        // other origins.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        return counterInfoView;
    }

    /**
     * 將全部變數初始化
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mContext = null;
        mActivity = null;

        webView = null;
    }

    /**
     * Fragment被顯示到視窗的onResume()函數
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }
    }

    /**
     * 完成View的設定而被顯示時，此函數會被呼叫
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_counter_info")));

        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        // Without arguments there is no item, so the page stays blank and neither the network
        // check nor the dialog runs.
        if (getArguments() == null)
        {
            return;
        }

        // The cast requires the value stored under this key to be a CounterInfoItem.
        CounterInfoItem selectedItem = (CounterInfoItem) getArguments().getSerializable("CounterInfoItemBundle");
        // final so that the callback can capture it. The callback therefore loads this same string
        // even after the fetch.
        final String url = selectedItem.getT421410();

        // Order of checks: no network leads to the dialog; otherwise a non-empty address loads at
        // once, and a null or empty one goes through GetAppDataAsync first.
        if (CheckUtils.checkInternetConnection(mContext))
        {
            if (url != null && !url.equals(""))
            {
                webView.loadUrl(url);
            }
            else
            {
                /**
                 * 重新取得URL
                 */
                GetAppDataAsync.loadThenOnUiThread(mContext, mActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A null webView means onDestroy ran while the fetch was in progress, so
                        // nothing is loaded.
                        if (webView == null) return;
                        webView.loadUrl(url);
                    }
                });
            }
        }
        else
        {
            /**
             * 此提示框主要用來提示沒有網路。
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Message and button text are resolved by name through SwitchLanguage. The dialog can
            // only be closed by the button, which returns to the previous page.
            builder.setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            /**
                             * 按下了解後返回上一頁
                             */
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
