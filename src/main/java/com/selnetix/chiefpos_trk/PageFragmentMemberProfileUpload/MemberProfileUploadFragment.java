/*
 * Shows a member web page in a WebView and lets that page upload files from the device.
 * onViewCreated builds the page URL from AppData.app39 plus the stored member id and merchant id.
 * If app39 is empty it refreshes app data once and retries, and if there is no network it shows a
 * dialog that pops the fragment. onShowFileChooser keeps the page's callback and starts a picker,
 * and onActivityResult later answers that same callback and clears it. The back key goes through
 * the handler so the WebView steps back in its own history.
 */
package com.selnetix.chiefpos_trk.PageFragmentMemberProfileUpload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

/**
 * 此頁面要放置 會員專區 的網頁
 * 原生的UI視窗
 * BaseFragment
 *
 */

public class MemberProfileUploadFragment extends BaseFragment {
    public WebView webView;//要放置網頁
    public Activity mActivity;
    public Context mContext;
    public Boolean showWebOrNot = true;//是否要顯示該頁面(有 / 無網路)

    /**
     * Single-Uri callback for the older chooser path; onActivityResult answers it with the picked
     * Uri or null and then clears it.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Request codes that onActivityResult matches: FILECHOOSER_RESULTCODE for the single-Uri
     * callback, REQUEST_SELECT_FILE for the Uri-array callback started in onShowFileChooser.
     */
    public final static int FILECHOOSER_RESULTCODE = 1;
    public final static int REQUEST_SELECT_FILE = 100;
    /**
     * Pending callback from onShowFileChooser, non-null only while a picker started here is open;
     * WebView expects each callback to be answered once, so it is nulled after use.
     */
    public ValueCallback<Uri[]> uploadMessage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 21 and up only REQUEST_SELECT_FILE is handled and other codes are ignored; below
        // 21 any code other than FILECHOOSER_RESULTCODE shows the failure toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult turns the result code and intent into a Uri array, or null when the
                // pick was cancelled; passing null still completes the request so the page's file
                // input is released.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                // Cleared so a later onShowFileChooser does not answer a callback that was already
                // answered.
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return;
            }
            Uri result = null;
            // A cancelled pick or a missing intent leaves result null, which tells the page that
            // no file was chosen.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_profile_upload, null);

        webView = view.findViewById(R.id.wv_member_profile_upload);//綁定WebView

        //載入網頁成功
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Each later setWebViewClient or setWebChromeClient call replaces the one before, so
        // myWebClient and the anonymous chrome client set further down are the ones in effect.
        webView.setWebViewClient(new WebViewClient());

        //Setting
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.setWebViewClient(new WebViewClientForLine());//此方法設置後，在WebView中打開鏈接，此利用LINE原生來操作。
        webView.setWebChromeClient(new WebChromeClient());
        webView.canGoBack();
        webView.setOnKeyListener(new WebView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only while the WebView has history; otherwise returning false
                // lets the key go on to normal handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    // Message 1 makes the handler call goBack, and the handler checks webView for
                    // null first.
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new myWebClient());
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setDatabaseEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {//點選按鈕

            //為了解決5.0後不能访问input file
            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                // A picker still pending is answered with null first, so the old callback gets its
                // reply before the new one replaces it.
                if (uploadMessage != null){
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePath;
                // createIntent builds a picker intent from the page's file input, such as its
                // accepted types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // When no activity can handle the picker, the callback is dropped and false
                    // tells WebView that no chooser was shown.
                    uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler checks webView for null, so after these fields are nulled a late back-key
        // message does nothing.
        mContext = null;
        mActivity = null;
        showWebOrNot = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the cached context and activity when they are still null; onViewCreated does the
        // same before it uses them.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        //設定頁面名稱
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity,"string","page_modify_info")));
        GlobalData.tv_page_name.setVisibility(View.VISIBLE);

        //讓webView Load網頁
        final String memberId = SharePreferencesUtility.getMemberId(mContext, SharedFunctions.mMemberId);
        final String MoudelMallButton = AppData.app39;
        final String url;

        // Three cases: an empty app39 gives null and takes the refresh path below; an address that
        // already has a query gets the ids joined with &; otherwise ? starts the query. Example:
        // "p?a=1" becomes "p?a=1&MEMBER_ID=7&MERCHANT_ID=3", while "p" becomes
        // "p?MEMBER_ID=7&MERCHANT_ID=3".
        if (MoudelMallButton == null || MoudelMallButton.equals("")) { //沒有網址
            url = null;
        } else if (MoudelMallButton.contains("?")) { //網址已含有參數
            url = MoudelMallButton + "&MEMBER_ID=" + memberId + "&MERCHANT_ID=" + ConnectData.getMemberMerchantID(mContext);
        }else { //沒有含有 ？的 網址
            url = MoudelMallButton + "?MEMBER_ID=" + memberId + "&MERCHANT_ID=" + ConnectData.getMemberMerchantID(mContext);
        }


        if(CheckUtils.checkInternetConnection(mContext)) {
            if (url != null && !url.equals("")) {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            } else {
                try {
                    if (mContext == null) {
                        return;
                    }

                    //重整網址
                    String result = new GetAppDataAsync(mContext, false).execute().get();
                    if (result != null && result.equals("00")) {
                        final String newButton = AppData.app39;
                        if (webView != null && newButton != null && !newButton.equals("")) {
                            // Same query building as above, with ? or & chosen by whether the
                            // refreshed address already has a query.
                            webView.loadUrl(newButton + (newButton.contains("?") ? "&" : "?") + "MEMBER_ID=" + memberId + "&MERCHANT_ID=" + ConnectData.getMemberMerchantID(mContext));
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted or failed refresh leaves the WebView unloaded and shows no
                    // message.
                    e.printStackTrace();
                }
            }
        } else {
            //非網路可用狀態
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //pop掉此fragment
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }
    }

    //Handler
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 comes from the back-key listener; 404 only records in showWebOrNot that
            // the page should not be shown.
            switch (msg.what) {
                //返回上頁
                case 1: {
                    if (webView == null) {
                        return;
                    }

                    webView.goBack();
                }
                break;

                case 404: {
                    //404網頁
                    setShowWebOrNot(false);
                }
                break;
            }
        }
    };

    //myWebClient
    public class myWebClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url){
            // Every link loads inside this same WebView; returning true keeps the system from
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    public class WebViewClientForLine extends WebViewClient {
        /**
         * Private constructor, so only this fragment creates the client.
         */
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is loaded in the WebView in every case; URLs that contain the checked host
            // are also parsed into an intent and launched.
            view.loadUrl(url);
            //handle url here

            if (url.contains("line.naver.jp")){//URL 開啟如果為LINE
                Intent intent = null;

                try {
                    // parseUri reads the URL, including intent: syntax, into an Intent; a parse
                    // error leaves intent null, so nothing is launched.
                    intent = Intent.parseUri(url, 0);

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                if (intent != null) {
                    // Category BROWSABLE, with the component and selector cleared, sends the
                    // launch to activities that accept browsable links rather than to a component
                    // named in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                }
            }

            return true;
        }
    }

    //Set Method
    private Boolean setShowWebOrNot(Boolean show){ showWebOrNot = show; return show; }
}
