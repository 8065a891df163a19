/*
 * Shows the event page in a WebView. When the view is created, a worker thread fetches the event
 * list and the user info through two blocking requests and then loads the page URL. When a page
 * finishes loading, the fetched strings and credentials are passed into it through JavaScript
 * calls. Every navigation that reaches shouldOverrideUrlLoading is cancelled and sent through the
 * handler to handleReturnUrl, which turns request, share, mail and dial links into a network call,
 * an intent or a dialog. A broadcast registered in onResume and unregistered in onStop passes card
 * payment data back into the WebView as a new URL.
 */
package com.selnetix.chiefpos_trk.PageFragmentEvent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.CheckEventListInfoAsync;
import com.selnetix.chiefpos_trk.PostAsync.CheckEventUserInfoAsync;
import com.selnetix.chiefpos_trk.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Callbacks that run later, such as worker threads, postDelayed runnables and receivers, recheck
 * the fields cleared in onDestroy before using them.
 */
public class EventFragent extends BaseFragment {

    /**
     * Fallback text that replaces the WebView when data cannot be fetched or a page fails. The two
     * views are switched by toggling visibility.
     */
    public TextView tv_event;
    public WebView webView;

    public Context mContext;
    public Activity mActivity;

    /**
     * Raw event list response, passed to the page as the single-quoted argument of getActivity().
     * An empty value keeps the page from loading.
     */
    public String getActivityData;
    /**
     * Raw user info response, passed to the page through getUserInfo() once a default page
     * finishes loading.
     */
    public String getUserInfoData = "";

    /**
     * Created in onViewCreated only while null. It is dismissed on data failure, in onStop, and
     * two seconds after a default page finishes.
     */
    public ProgressDialog progressDialog;
    /**
     * Back-key toggle. The key listener does not check the key action, so one press can post
     * message 1 twice. Only every other message navigates: goBack runs first and sets back to
     * true, the next message only clears it, and the one after that goes back again.
     */
    public boolean back = false;
    /**
     * Read from a resource on the UI thread just before the delayed load in initWebView.
     */
    public String url;

    // 使用者離開頁面後不再執行WebView的動作
    public boolean isFragmentNotStop = true;

    public volatile boolean addOrNot;

    /**
     * A Handler built without a looper binds to the thread that creates the fragment, so work
     * posted from the worker thread runs there. What 1 means: back key. What 2 means: intercepted
     * URL in obj. What 3 means: event data missing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // 若menu顯示則先把menu隱藏
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing()) {
                        // An open menu takes the back press. Closing it does not touch the WebView
                        // history or the back toggle.
                        new Handler().postDelayed(() -> ViewControl.rbmView.hideMenu(), 50);
                    } else {
                        webViewGoBack();
                    }
                    break;

                case 2:
                    // Set by shouldOverrideUrlLoading to the URL the page tried to open.
                    String splitUrl = (String) msg.obj;

                    // 處理返回的Url
                    handleReturnUrl(splitUrl);
                    break;

                // 無法取得資料時的顯示
                case 3:
                    // Sent by initWebView when the event list response is empty. The spinner goes
                    // away and the fallback text replaces the page.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (webView != null && webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }

                    if (tv_event != null && tv_event.getVisibility() != View.VISIBLE) {
                        tv_event.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Only the first message of each pair calls goBack. The toggle flips even when no navigation
     * happens.
     */
    private void webViewGoBack() {
        if (!back) {
            if (webView == null) return;
            webView.goBack();
            back = true;
        } else {
            back = false;
        }
    }

    // 處理返回的Url
    private void handleReturnUrl(String splitUrl) {
        // Branches are tested in order by substring and the first match wins, so a URL containing
        // both "requestData" and "tel" takes the request branch. A missing "=" or a missing tag
        // throws an index exception, which the final catch only prints, so the link is silently
        // ignored.
        try {
            if (splitUrl.contains("requestData")) {
                // The value after the first "=" is decoded twice, then split on the opening tag.
                // Traced: "requestData=%253CT5568%253Eab%253C%252FT5568%253E" decodes to
                // "%3CT5568%3Eab%3C%2FT5568%3E", then to "<T5568>ab</T5568>". Splitting gives ["",
                // "ab</T5568>"]. Only the text up to the next raw "=" is used.
                String[] splitT5569 = URLDecoder.decode(URLDecoder.decode(splitUrl.split("=")[1], "utf-8"), "utf-8").split("<T5568>");

                // Rebuilds a single element from the first opening tag, dropping anything outside
                // it. The "ab</T5568>" part becomes "<T5568>ab</T5568>" again.
                String t5568 = "<T5568>" + splitT5569[1].split("</T5568>")[0] + "</T5568>";

                if (mContext != null) {
                    // Credentials are read on the UI thread before the worker starts. The worker
                    // captures them as final locals.
                    String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String usernum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // execute().get() waits for the request's result. It therefore runs on its own
                    // thread, and the outcome is posted back with runOnUiThread.
                    new Thread(() -> {
                        String resp;
                        try {
                            resp = new CheckEventListInfoAsync(mContext, usernum, mMemberLoginPw, true, t5568).execute().get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            return;
                        }

                        // The fragment may be destroyed while the request is pending. onDestroy
                        // clears mActivity and mContext, so both are checked again here.
                        if (mActivity == null) return;
                        mActivity.runOnUiThread(() -> {
                    if (mContext == null) return;

                    // 若為信用卡活動則不顯示
                    if (!isCreditCardEvent(t5568) && resp.equals("00")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                        if (mActivity != null) {
                            View view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                    inflate(R.layout.item_event_send_dialog, null);
                            builder.setView(view);

                            TextView tv_event_dialog_msg = view.findViewById(R.id.tv_event_dialog_msg);
                            TextView tv_event_dialog_pos_btn = view.findViewById(R.id.tv_event_dialog_pos_btn);

                            final AlertDialog dialog = builder.create();

                            tv_event_dialog_msg.setText(R.string.event_send_dialog_msg_success);

                            tv_event_dialog_pos_btn.setOnClickListener(view1 -> {
                                dialog.dismiss();

                                // 重回到本頁，進行頁面刷新會重新獲得資料
                                changeFragment(new EventFragent(), null);
                            });

                            dialog.show();
                        }
                    }
                        });
                    }).start();
                }
            } else if (splitUrl.contains("shareToFB")) {
                // Decoded once. Everything after "u=" is then split on "=" into a link part and a
                // trailing part. Traced: "u=x.php%26t=7" gives "x.php%26t" and "7". Decoding gives
                // "x.php&t", and replacing "php&t" with "php?" gives "x.php?7". Extra "=" pieces
                // past the second are dropped.
                String splitUrlResult = URLDecoder.decode(splitUrl.split("=")[1], "utf-8");
                boolean installed = false;

                // 有 Facebook 的 App 則進入 App，沒有則進入網頁；網址無效則顯示錯誤訊息
                if (!splitUrlResult.contains("urlNotFound")) {
                    String url = splitUrlResult.split("u=")[1];
                    String[] splitUrl2array = url.split("=");

                    String urlString = splitUrl2array[0];
                    String hashtag = splitUrl2array[1];
                    String urlString2 = URLDecoder.decode(urlString, "utf-8").replace("php&t", "php?") + hashtag;

                    // The rebuilt link is sent as plain text. If an installed activity's package
                    // name starts with the expected prefix, the intent is pinned to that package.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, urlString2);

                    if (mActivity == null) return;
                    for (ResolveInfo info : mActivity.getPackageManager().queryIntentActivities(share, 0)) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                            share.setPackage(info.activityInfo.packageName);
                            installed = true;
                            break;
                        }
                    }

                    // 找不到 FB 的 App 則進入分享網頁
                    if (!installed) {
                        // With no matching app, the whole decoded value is opened with ACTION_VIEW
                        // instead of the rebuilt link.
                        share = new Intent(Intent.ACTION_VIEW, Uri.parse(splitUrlResult));
                    }

                    if (mContext == null) return;
                    mContext.startActivity(share);
                } else {
                    if (mContext == null) return;
                    // "urlNotFound" marks a share with no usable link. The same failure dialog is
                    // used by all three share branches.
                    String titleStr = mContext.getResources().getString(R.string.text_failed);
                    String msgStr = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, titleStr, msgStr);
                }
            } else if (splitUrl.contains("shareToLINE")) {
                String splitUrlResult = URLDecoder.decode(URLDecoder.decode(splitUrl.split("=")[1], "utf-8"), "utf-8").replace(" || ", "?");

                // 有 LINE 的 App 則指定由其分享；網址無效則顯示錯誤訊息
                if (!splitUrlResult.contains("urlNotFound")) {
                    String url = splitUrlResult.split("/\\?")[1];

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, url);

                    if (mActivity == null) return;
                    // With no matching package the intent stays implicit, and the system resolves
                    // it among all plain-text senders.
                    for (ResolveInfo info : mActivity.getPackageManager().queryIntentActivities(share, 0)) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                            share.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }

                    if (mContext == null) return;
                    mContext.startActivity(share);
                } else {
                    if (mContext == null) return;
                    String titleStr = mContext.getResources().getString(R.string.text_failed);
                    String msgStr = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, titleStr, msgStr);
                }
            } else if (splitUrl.contains("mailto")) {
                // Only the part after the first ":?" is decoded. It is then split on "&", where
                // part 0 is taken as the subject and part 1 as the body. An "&" inside the subject
                // shifts the body, and parts past the second are dropped.
                String splitUrlResult = URLDecoder.decode(splitUrl.split(":\\?")[1], "utf-8");

                // 以 Email 分享；網址無效則顯示錯誤訊息
                if (!splitUrlResult.contains("urlNotFound")) {
                    String[] splitUrlResult2array = splitUrlResult.split("&");

                    String title = splitUrlResult2array[0].replace("subject=", "");
                    String msg = splitUrlResult2array[1].replace("body=", "");

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    // The body is parsed as HTML, so markup in it arrives as styled text, not as
                    // raw tags.
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg));
                    intent.setType("message/rfc822");

                    if (mContext == null) return;
                    // NEW_TASK is set because the intent may be started from a context that is not
                    // an activity. The chooser lists every app that accepts message/rfc822.
                    mContext.startActivity(Intent.createChooser(intent, "Share to Email..."));
                } else {
                    if (mContext == null) return;
                    String titleStr = mContext.getResources().getString(R.string.text_failed);
                    String msgStr = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, titleStr, msgStr);
                }
            } else if (splitUrl.contains("tel")) {
                // Every "+" is removed and the whole URL is used as the dial data, so "tel:+12345"
                // becomes "tel:12345". ACTION_DIAL only fills in the dialer and never places the
                // call.
                String phoneNum = splitUrl.replace("+", "");

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(phoneNum));

                if (mContext == null) return;
                mContext.startActivity(intent);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.fragment_event, null);

        addOrNot = true;

        tv_event = view.findViewById(R.id.tv_event);
        webView = view.findViewById(R.id.wv_event);

        // JavaScript is required because every data exchange with the page uses evaluateJavascript
        // calls to page functions.
        WebSettings mWebSettings = webView.getSettings();
        // 開啟JavaScript支持
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setTextSize(WebSettings.TextSize.NORMAL);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // WebView 網頁傳遞資料的權限
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setAllowUniversalAccessFromFileURLs(true);

        // 監聽回退鍵
        webView.setOnKeyListener((view1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                handler.sendEmptyMessage(1);
                return true;
            }
            return false;
        });

        // 依系統版本選擇 WebView 的繪製層類型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 監聽最愛按鈕
        ViewControl.bt_main_menu_favorite.setOnClickListener(view1 -> {
            webView.evaluateJavascript("getTag()", null);
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing these fields is what the later callbacks rely on: threads, delayed runnables
        // and the receiver see null and return early.
        super.onDestroy();
        mContext = null;
        mActivity = null;
        tv_event = null;
        webView = null;
        getActivityData = null;
        getUserInfoData = null;
        url = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The references may have been cleared by onDestroy or never set, so they are filled in
        // again on every resume.
        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // fragment進入時允許WebView的處理
        isFragmentNotStop = true;

        // 註冊廣播，用在取得信用卡資料後的WebView操作
        BroadcastMSG.registerAppReceiver(mContext, getEventCreditCardData, new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // fragment退出時停止WebView的處理
        isFragmentNotStop = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (getEventCreditCardData != null) {
            mContext.unregisterReceiver(getEventCreditCardData);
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

        // The shared page title is set before the network check, so it shows even when the page is
        // popped for lack of connection.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event));

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The cast requires the fragment's context to be an Activity. The spinner is skipped
            // if that activity is already finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            isFragmentNotStop = true;
            initWebView();
        } else {
            // The dialog cannot be cancelled, and its only button pops this page off the back
            // stack.
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand,
                    (dialogInterface, i) -> GlobalData.fm.popBackStack()).setCancelable(false).show();
        }
    }

    // 在背景取得活動列表與使用者資料後載入活動頁
    private void initWebView() {
        // The loop body always breaks, so it runs at most once. The flag decides whether the fetch
        // happens, and the flag is set to false afterwards.
        new Thread(() -> {
            while (true) {
                if (isFragmentNotStop) {
                    try {
                        if (mContext != null) {
                            String mid = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            String pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String usernum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            // The two requests run one after the other, each blocking this thread
                            // until its result returns.
                            getActivityData = new CheckEventListInfoAsync(mContext, usernum, pw, false, "").execute().get();
                            getUserInfoData = new CheckEventUserInfoAsync(mContext, usernum, mid, pw).execute().get();

                            // A non-empty event list response schedules the load 500 ms later on
                            // the UI thread. An empty one sends message 3 to show the fallback
                            // text.
                            if (!getActivityData.equals("") && !getActivityData.equals("")) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(() -> {
                                        url = mContext.getResources().getString(R.string.url_event);
                                        if (webView != null) {
                                            webView.postDelayed(() -> {
                                                // onDestroy may clear webView during the 500 ms
                                                // wait.
                                                if (webView == null) return;
                                                webView.loadUrl(url);
                                            }, 500);
                                        }
                                    });
                                }
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                } else {
                    break;
                }
            }

            isFragmentNotStop = false;
        }).start();
    }

    /**
     * After each load finishes, the URL of the page decides which follow-up runs. Branches are
     * tested in order, so any URL containing "page-" takes the first branch.
     */
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            String eventCompleteUrl;

            // ConnectData.isFormat picks which of the two completion addresses counts as a
            // finished card payment.
            if (ConnectData.isFormat) {
                eventCompleteUrl = "https://app.shop.example/CreditResponse.aspx";
            } else {
                eventCompleteUrl = "https://apptest.shop.example/CreditResponse.aspx";
            }

            if (pageUrl.contains("page-")) {
                // 呼叫WebView去執行Javascript來顯示最愛按鈕狀態
                if (webView == null) return;
                // Runs 2 s after the page finishes. The page's getInitFavoriteStatus() sets up the
                // favorite state.
                webView.postDelayed(() -> {
                    if (webView == null) return;
                    webView.evaluateJavascript("getInitFavoriteStatus()", null);
                }, 2000);
            } else if (pageUrl.contains("pagethree")) {
                ViewControl.setMemberCardBtnShow();

                if (webView == null) return;
                webView.postDelayed(() -> {

                    // The stored password and the device UDID are passed as quoted arguments to
                    // the page's getRequest() with index type "A".
                    String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String mMemberCardNumber = ConnectData.getUDID(mContext);

                    String indexType = "A";

                    String request = String.format("getRequest('%s','%s','%s')", mMemberLoginPw, mMemberCardNumber, indexType);

                    if (webView == null) return;
                    webView.evaluateJavascript(request, null);
                }, 2000);

            } else if (pageUrl.contains("https://acstest1.nccc.com.tw/acspage/cap?")) {
                // 線上刷卡頁面顯示縮放按鈕
                if (webView == null) return;
                // Built-in zoom is turned on but the on-screen buttons stay hidden, so only pinch
                // zoom works on the card page.
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
            } else if (pageUrl.equals(eventCompleteUrl)) {
                // 此處代表活動報名完成，顯示dialog

                // 要將信用卡的縮放關掉
                if (webView == null) return;
                // Zoom turned on for the card page is turned off again when the completion page
                // loads.
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);

                if (mContext == null || mActivity == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                View dialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.item_my_favorite_dialog, null);
                builder.setView(dialogView);

                TextView tv_my_favorite_dialog_pos_btn = dialogView.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_my_favorite_dialog_msg = dialogView.findViewById(R.id.tv_my_favorite_dialog_msg);

                final AlertDialog dialog = builder.create();

                tv_my_favorite_dialog_msg.setText("完成報名");

                tv_my_favorite_dialog_pos_btn.setOnClickListener(view1 -> {
                    dialog.dismiss();

                    // 返回活動頁
                    changeFragment(new EventFragent(), null);
                });

                dialog.show();
            } else {
                // Default pages get both stored responses. If getActivityData is "[1]", the call
                // made is getActivity('[1]'). The spinner is dismissed in the same delayed step.
                ViewControl.setMemberCardBtnShow();

                if (webView == null) return;
                webView.postDelayed(() -> {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }

                    String jsGetActivityData = String.format("getActivity('%s')", getActivityData);
                    String jsGetUserInfo = String.format("getUserInfo('%s')", getUserInfoData);

                    if (webView == null) return;
                    webView.evaluateJavascript(jsGetActivityData, null);

                    if (webView == null) return;
                    webView.evaluateJavascript(jsGetUserInfo, null);
                }, 2000);

                ViewControl.setMemberCardBtnShow();
            }
        }

        /**
         * Returning true cancels every navigation passed here, so the WebView never follows page
         * links itself. Each link is handed to the handler instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 交給handler處理返回的Url
            Message msg = handler.obtainMessage(2, url);
            handler.sendMessage(msg);

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);
            // An unsupported scheme closes the page. WebViewClient error constants are negative,
            // so the "< 100" test matches every other reported error, and the fallback text
            // replaces the page.
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();

            } else if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();

                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }

                if (tv_event != null && tv_event.getVisibility() != View.VISIBLE) {
                    tv_event.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mActivity != null)
                mActivity.setProgress(newProgress * 1000);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // 頁面找不到時改顯示錯誤訊息
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();

                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }

                if (tv_event != null && tv_event.getVisibility() != View.VISIBLE) {
                    tv_event.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /*
        會用到的廣播
    */
    public BroadcastReceiver getEventCreditCardData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("bundle");
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) bundle.getSerializable("tag");

            if (map == null || map.size() <= 0) {
                return;
            }

            String eventNo = map.get("T3700");
            String totalAmount = map.get("T556808");

            // Both values must be present and non-empty, otherwise nothing is loaded.
            if (eventNo != null
                    && !eventNo.equals("")
                    && totalAmount != null
                    && !totalAmount.equals("")) {

                // 格式化交易金額
                String checkMoneyResult = StringParser.formatTheNumber(totalAmount);

                try {

                    // WebView傳送OrderID和交易金額
                    String eventJs = String.format("%s&OrderID=APP%s%s&TransAmt=%s", URLDecoder.decode(AppData.app03, "utf-8"), ConnectData.getUDID(context), eventNo, checkMoneyResult);

                    if (webView == null) return;
                    webView.loadUrl(eventJs);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // 檢查是否為信用卡活動
    public static boolean isCreditCardEvent(String t5568) {
        String t556807 = StringParser.getT556807(t5568);
        String t556808 = StringParser.getT556808(t5568);

        return (t556807 != null && !t556807.equals("") && t556808 != null && !t556808.equals("")) &&
                (t556807.equals("000") && !t556808.equals("000"));
    }
}
