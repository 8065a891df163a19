/*
 * Hosts a web page of the member's saved favorites and bridges it to native actions. After the
 * view is created, a background thread loads two pieces of account data with the stored member
 * credentials. It then loads the favorites page, or shows the fallback text view if either result
 * is empty. The page talks back by navigating to special URLs. shouldOverrideUrlLoading routes
 * each one through handler message 2 to doThingWithReturnUrl, which adds or removes a favorite,
 * shares, mails or dials. Native code calls page functions with evaluateJavascript. Add and delete
 * replies arrive as broadcasts that are registered in onResume and unregistered in onStop.
 */
package com.selnetix.chiefpos_trk.PageFragmentFavorite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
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
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.AddMyFavoriteMsgAsync;
import com.selnetix.chiefpos_trk.PostAsync.CheckEventUserInfoAsync;
import com.selnetix.chiefpos_trk.PostAsync.CheckMyFavoriteAsync;
import com.selnetix.chiefpos_trk.PostAsync.DeleteMyFavoriteMsgAsync;
import com.selnetix.chiefpos_trk.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FavoriteFragment extends BaseFragment {

    /**
     * Direction of the next favorite toggle: true means the current item is not yet saved, so the
     * next getFavoriteItemTag URL sends an add request; false sends a delete request. It is set
     * from the page's getInitFavoriteStatus reply and flipped right after each request is sent.
     */
    public volatile boolean addOrNot;
    public TextView tv_favorite;
    public WebView webView;
    /**
     * progressDialog covers the first load of the favorites page and is dismissed by the delayed
     * runnable for non-brand/news/event pages. progressDialog1 covers event pages and is set back
     * to null after each use, so the next event page creates a new one.
     */
    public ProgressDialog progressDialog, progressDialog1;
    /**
     * htmlNeedsData holds the CheckMyFavoriteAsync result, later passed to ChungYoInit.
     * getUserInfoData holds the CheckEventUserInfoAsync result, later passed to getUserInfo. The
     * page is loaded only when both are non-empty.
     */
    public String htmlNeedsData, getUserInfoData = "";
    /**
     * Cached once in onResume or onViewCreated and cleared in onDestroy. Delayed callbacks and
     * receivers read them through the getters and return early when they are null.
     */
    public Context mContext;
    public Activity mActivity;
    /**
     * Toggle used by webViewGoBack so that only every other back request actually navigates.
     */
    public boolean back = false;
    /**
     * Gates the loader thread in initWebView. onResume sets it true, while onStop and the end of
     * the loader thread set it false.
     */
    public boolean isFragmentNotStop = true;

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, null);
        this.addOrNot = false;
        this.tv_favorite = (TextView) rootView.findViewById(R.id.tv_favorite);
        this.webView = (WebView) rootView.findViewById(R.id.wv_favorite);
        // JavaScript must be on because every native-to-page call in this class goes through
        // evaluateJavascript.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true); // 開啟DOM
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        this.webView.setWebViewClient(new MyWebViewClient());
        this.webView.setWebChromeClient(new MyWebChromeClient());

        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // js可以幫你開啟新視窗
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true); // 允許檔案的存取
        // The listener does not check the key action, so both the down and the up event of a back
        // press send handler message 1 while the page has history. Returning true consumes the
        // event, so the fragment's own back handling is skipped in that case.
        this.webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && getWebView().canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        // Tapping the shared favorite button asks the page for the current item's tag. The page
        // answers with a getFavoriteItemTag URL handled in doThingWithReturnUrl. onResume replaces
        // this listener with one that checks for a null WebView.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWebView().evaluateJavascript("getTag()", null);
            }
        });

        return rootView;
    }

    /**
     * Called when the Fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are dropped here. Runnables posted with delays and receivers check the
        // getters for null before touching the view or context.
        this.mContext = null;
        this.mActivity = null;
        this.tv_favorite = null;
        this.webView = null;
        this.htmlNeedsData = null;
        this.getUserInfoData = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only filled when empty, so a context cached earlier in onViewCreated is kept.
        if(mContext == null) {
            this.mContext = getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = getActivity();
        }

        this.isFragmentNotStop = true;
        // Reinstalled on every resume because onStop clears the listener and doThingWithReturnUrl
        // removes it while an add or delete request is in flight.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getWebView() != null) {
                    getWebView().evaluateJavascript("getTag()", null);
                }
            }
        });
        // Each resume registers both receivers, and the matching onStop unregisters them, so
        // registrations stay paired across pause/resume cycles.
        BroadcastMSG.registerAppReceiver(mContext, this.getAddMyFavorite_BS, new IntentFilter("GET_ADD_MY_FAVORITE_RETURN_BS"));
        BroadcastMSG.registerAppReceiver(mContext, this.getDeleteMyFavorite_BS, new IntentFilter("GET_DELETE_MY_FAVORITE_RETURN_BS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a loader thread that has not started its work yet. A thread already inside the try
        // block runs to completion.
        this.isFragmentNotStop = false;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (this.progressDialog1 != null) {
            this.progressDialog1.dismiss();
        }
        // Unregisters through mContext, which must still be set here; onDestroy only clears it
        // later.
        if (this.getAddMyFavorite_BS != null) {
            mContext.unregisterReceiver(this.getAddMyFavorite_BS);
        }
        if (this.getDeleteMyFavorite_BS != null) {
            mContext.unregisterReceiver(this.getDeleteMyFavorite_BS);
        }
        // The favorite button is shared through ViewControl, so its listener is removed and the
        // member card button restored when this page leaves the screen.
        ViewControl.bt_main_menu_favorite.setOnClickListener(null);
        ViewControl.setMemberCardBtnShow();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(this.mContext == null) {
            this.mContext = getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = getActivity();
        }
        // mContext must be non-null from here on. It is cast to Activity below, so this fragment
        // expects an Activity as its context.
        ViewControl.setPageName_string(this.mContext.getResources().getString(R.string.page_favorite));
        if (CheckUtils.checkInternetConnection(this.mContext)) {
            // The loading dialog is created only once and only while the hosting activity is not
            // finishing. It is dismissed from onPageFinished or handler message 3.
            if (this.progressDialog == null && !((Activity) this.mContext).isFinishing()) {
                this.progressDialog = ViewControl.setLoadingDialog(this.mContext);
            }
            initWebView();
        } else {
            // Without a connection nothing is loaded. The non-cancelable dialog's only button pops
            // the fragment back stack, which leaves this page.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this.mContext);
            dialog.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    /**
     * Runs the two account lookups on a new thread because AsyncTask.get() blocks until each task
     * finishes. The tasks run one after the other: favorites first, then user info. The UI is only
     * touched through runOnUiThread or the handler.
     */
    private void initWebView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skipped entirely when onStop has already run. The flag is cleared at the end, so
                // the work runs at most once until onResume sets the flag true again.
                if (FavoriteFragment.this.getFragmentNotStop()) {
                    try {
                        if(FavoriteFragment.this.getFragmentContext() != null) {
                            String idNumber = SharePreferencesUtility.getMemberIdNumber(FavoriteFragment.this.getFragmentContext(), SharedFunctions.mMemberIdNumber);
                            String pwNumber = SharePreferencesUtility.getMemberLoginPw(FavoriteFragment.this.getFragmentContext(), SharedFunctions.mMemberLoginPw);
                            String cardNumber = SharePreferencesUtility.getMemberCardNumber(FavoriteFragment.this.getFragmentContext(), SharedFunctions.mMemberCardNumber);
                            // Credentials come from shared preferences with SharedFunctions keys.
                            // The same three values feed both requests.
                            AsyncTask<String, Void, String> asy_checkMyFavorite = new CheckMyFavoriteAsync(FavoriteFragment.this.getFragmentContext(), cardNumber, idNumber, pwNumber).execute();
                            FavoriteFragment.this.setHtmlNeedsData(asy_checkMyFavorite.get());
                            AsyncTask<String, Void, String> asy_checkUserInfo = new CheckEventUserInfoAsync(FavoriteFragment.this.getFragmentContext(), cardNumber, idNumber, pwNumber).execute();
                            FavoriteFragment.this.setUserInfoData(asy_checkUserInfo.get());
                            // Both results must be non-empty. For example, a favorites result of
                            // "" with any user info sends message 3, which hides the WebView and
                            // shows tv_favorite instead of loading the page.
                            if (!FavoriteFragment.this.getHtmlNeedsData().equals("") && !FavoriteFragment.this.getUserInfoData().equals("")) {
                                if (getFragmentActivity() != null) {
                                    // loadUrl must run on the UI thread. The WebView may already
                                    // be null if the fragment was destroyed while the lookups ran.
                                    getFragmentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String strURL = FavoriteFragment.this.getFragmentContext().getResources().getString(R.string.url_favorite);
                                            if (FavoriteFragment.this.getWebView() != null) {
                                                FavoriteFragment.this.getWebView().loadUrl(strURL);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Message 3 runs on the handler's thread, which dismisses the
                                // loading dialog and swaps in the fallback text view.
                                getHandler().sendEmptyMessage(3);
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after success, empty results or an exception, so a
                    // stopped-and-resumed fragment does not run a second loader from this thread.
                    FavoriteFragment.this.setFragmentNotStop(false);
                }
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor, so it delivers messages on the looper of the
     * thread that constructs the fragment. Message 1 is back navigation, message 2 a URL from the
     * page, and message 3 the empty-data fallback.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // When the side menu is open, back only closes it, after a 50 ms delay, and the
                // page history is left alone.
                case 1:
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    } else {
                        webViewGoBack();
                    }
                    break;
                // The URL intercepted in shouldOverrideUrlLoading is handled here, so all bridge
                // actions run on the handler thread.
                case 2:
                    String returnUrl = (String) msg.obj;
                    FavoriteFragment.this.doThingWithReturnUrl(returnUrl);
                    break;
                // Each step checks the current state first, so repeated message 3 calls leave the
                // view unchanged.
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (getWebView() != null && getWebView().getVisibility() != View.GONE) {
                        getWebView().setVisibility(View.GONE);
                    }
                    if (getTvFavorite() != null && getTvFavorite().getVisibility() != View.VISIBLE) {
                        getTvFavorite().setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Decodes a page-to-native URL by keyword. The first matching branch wins, in this order:
     * getInitFavoriteStatus, getFavoriteItemTag, shareToFB, shareToLINE, mailto, tel. A URL
     * matching none does nothing. Parsing failures such as a missing "=" or a non-numeric status
     * end in the catch blocks, which only print the stack trace.
     */
    private void doThingWithReturnUrl(String subString) {
        try {
            if (subString.contains("getInitFavoriteStatus")) {
                // Only the text between the first and second "=" is used. For example,
                // "...getInitFavoriteStatus=1" yields "1".
                String cutString = subString.split("=")[1]; // 0: 不是加入我的收藏, 1: 已加入我的收藏, 負數: 尚未登入
                // Status 0 readies an add and marks the button unselected. Status 1 readies a
                // delete and marks it selected. A negative status only shows the member card
                // button and leaves addOrNot unchanged. Any other positive value matches no
                // branch.
                int getInitFavoriteStatus = Integer.parseInt(cutString);
                if (getInitFavoriteStatus == 0) { // 不是加入我的收藏
                    ViewControl.setMemberCardBtnHide();
                    this.addOrNot = true;
                    ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);
                } else if (getInitFavoriteStatus == 1) { // 已加入我的收藏
                    ViewControl.setMemberCardBtnHide();
                    this.addOrNot = false;
                    ViewControl.set_main_menu_favorite_btn_selected(ViewControl.bt_main_menu_favorite);
                } else if (getInitFavoriteStatus < 0) { // 尚未登入
                    ViewControl.setMemberCardBtnShow();
                }
            } else if (subString.contains("getFavoriteItemTag")) {
                String cutString = subString.split("=")[1];
                // The tag arrives percent-encoded twice, so two decodes are needed. A single
                // decode would leave "%25"-style sequences in the tag sent to the server.
                cutString = URLDecoder.decode(URLDecoder.decode(cutString, "utf-8"), "utf-8"); // URL Code轉換回中文 utf-8
                String idNumber = "", pwNumber = "", cardNumber = "";
                if (this.mContext != null) {
                    idNumber = SharePreferencesUtility.getMemberIdNumber(this.mContext, SharedFunctions.mMemberIdNumber);
                    pwNumber = SharePreferencesUtility.getMemberLoginPw(this.mContext, SharedFunctions.mMemberLoginPw);
                    cardNumber = SharePreferencesUtility.getMemberCardNumber(this.mContext, SharedFunctions.mMemberCardNumber);
                    // The tag is only sent when mContext is set. With no context the tap is
                    // ignored and addOrNot stays as it was.
                    if (this.addOrNot) { // 目前尚未加入我的最愛, 要加入
                        // The button is disabled until the add or delete broadcast arrives, and
                        // the receivers reinstall the listener. This keeps a second tap from
                        // sending another request meanwhile.
                        ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                        if (this.mContext == null) { return; }
                        new AddMyFavoriteMsgAsync(this.mContext, cardNumber, idNumber, pwNumber, cutString).execute();
                        // addOrNot is flipped right after sending, before the reply. The next tap
                        // therefore targets the opposite action even if the broadcast status is
                        // not "00".
                        this.addOrNot = false;
                    } else { // 目前已經加入我的最愛, 要刪除
                        ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                        if (this.mContext == null) { return; }
                        new DeleteMyFavoriteMsgAsync(this.mContext, cardNumber, idNumber, pwNumber, cutString).execute();
                        this.addOrNot = true;
                    }
                }
            } else if (subString.contains("shareToFB")) {
                String cutString = subString.split("=")[1];
                cutString = URLDecoder.decode(cutString, "utf-8");
                if (!cutString.contains("urlNotFound")) {
                    String link, msg;

                    // Takes the text after the first "u=", then splits on "=". For example,
                    // "x.php&t=hi" gives link "x.php&t" and msg "hi". After decoding, "php&t"
                    // becomes "php?", so the shared text is "x.php?hi". A msg piece missing from
                    // the split ends in the catch block.
                    String[] urlSplit = cutString.split("u=")[1].split("=");
                    link = urlSplit[0];
                    msg = urlSplit[1];

                    link = URLDecoder.decode(link, "utf-8");
                    link = link.replace("php&t", "php?");
                    String completeUrl = link + msg;

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, completeUrl);

                    if(this.mActivity != null && this.mContext != null) {
                        PackageManager pm = this.mActivity.getPackageManager();
                        List<ResolveInfo> lract = pm.queryIntentActivities(shareIntent, 0);
                        boolean resolved = false;
                        // Only the first installed app whose package name starts with the checked
                        // prefix is targeted. queryIntentActivities lists apps that accept a
                        // plain-text ACTION_SEND.
                        for (ResolveInfo ri : lract) {
                            if (ri.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                shareIntent.setPackage(ri.activityInfo.packageName);
                                resolved = true;
                                break;
                            }
                        }
                        // When no matching app is installed, the send intent is replaced with a
                        // VIEW intent on the decoded share value. The system then opens it with
                        // whatever handles that URI.
                        if (!resolved) {
                            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cutString));
                        }
                        if (this.mContext == null) { return; }
                        this.mContext.startActivity(shareIntent);
                    }
                } else {
                    if (this.mContext == null) { return; }
                    String titleTextString = this.mContext.getResources().getString(R.string.text_failed); // 分享失敗
                    String msgTextString = this.mContext.getResources().getString(R.string.text_failed_to_share); // 此文章無法被分享
                    AlertDialogUtils.alertDialogCustomView_haveTitle(this.mContext, titleTextString, msgTextString);
                }
            } else if (subString.contains("shareToLINE")) {
                String cutString = subString.split("=")[1];
                cutString = URLDecoder.decode(cutString, "utf-8");
                cutString = URLDecoder.decode(cutString, "utf-8");
                // The value is decoded twice, and " || " stands for "?". For example, "a/ ||
                // hello" becomes "a/?hello". The split on "/?" then makes "hello" the shared text,
                // and only the piece right after the first "/?" is kept.
                cutString = cutString.replace(" || ", "?");
                if (!cutString.contains("urlNotFound")) {
                    String[] urlSplit = cutString.split("\\/\\?");
                    String completeUrl = urlSplit[1]; //msg

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, completeUrl);

                    if(this.mActivity != null && this.mContext != null) {
                        PackageManager pm = this.mActivity.getPackageManager();
                        List<ResolveInfo> lract = pm.queryIntentActivities(shareIntent, 0);
                        // Unlike the shareToFB branch, there is no fallback here. If no package
                        // matches, the unrestricted send intent starts and the system lets the
                        // user pick an app.
                        for (ResolveInfo ri : lract) {
                            if (ri.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                                shareIntent.setPackage(ri.activityInfo.packageName);
                                break;
                            }
                        }
                        if (this.mContext == null) { return; }
                        this.mContext.startActivity(shareIntent);
                    }
                } else {
                    if (this.mContext == null) { return; }
                    String titleTextString = this.mContext.getResources().getString(R.string.text_failed); // 分享失敗
                    String msgTextString = this.mContext.getResources().getString(R.string.text_failed_to_share); //此文章無法被分享
                    AlertDialogUtils.alertDialogCustomView_haveTitle(this.mContext, titleTextString, msgTextString);
                }
            }  else if (subString.contains("mailto")) {
                String cutString = subString.split("\\:\\?")[1];
                cutString = URLDecoder.decode(cutString, "utf-8");
                if (!cutString.contains("urlNotFound")) {
                    String[] cutString_2 = cutString.split("&");
                    String subject_string = cutString_2[0].replace("subject=", "");
                    String text_string = cutString_2[1].replace("body=", "");

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // NEW_TASK is set so the chooser can also be started from a context that is
                    // not an activity.
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_string); // 主旨
                    // The body is passed through Html.fromHtml, so HTML markup from the page
                    // becomes styled text in the mail.
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text_string)); // 內容
                    emailIntent.setType("message/rfc822");
                    if (this.mContext != null) {
                        this.mContext.startActivity(Intent.createChooser(emailIntent, "Share to Email..."));
                    }
                } else {
                    if (this.mContext == null) { return; }
                    String titleTextString = this.mContext.getResources().getString(R.string.text_failed); // 分享失敗
                    String msgTextString = this.mContext.getResources().getString(R.string.text_failed_to_share); // 此文章無法被分享
                    AlertDialogUtils.alertDialogCustomView_haveTitle(this.mContext, titleTextString, msgTextString);
                }
            } else if (subString.contains("tel")) {
                String cutString = subString.replace("+", "");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(cutString));
                if (this.mContext != null) {
                    this.mContext.startActivity(intent);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the page-side setup after each load and intercepts every navigation for the bridge.
     * It also swaps to the fallback text view on load errors.
     */
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Three cases. Brand, news or event URLs that contain "event" get the full member
            // setup. Other brand or news URLs only get tab and favorite-status calls. Every other
            // URL gets ChungYoInit with the favorites data. Any URL containing "events" also
            // contains "event", so it always takes the first case.
            if (url.contains("brand") || url.contains("news") || url.contains("events")) {
                if (url.contains("event")) {
                    if (getFragmentContext() == null) { return; }
                    // Shows the second loading dialog for the 2000 ms wait. The getFragmentContext
                    // null check above guards this Activity cast.
                    if (FavoriteFragment.this.progressDialog1 == null && !((Activity) getFragmentContext()).isFinishing()) {
                        FavoriteFragment.this.progressDialog1 = ViewControl.setLoadingDialog(getFragmentContext());
                    }
                    if (getWebView() != null) {
                        // The page scripts are called 2000 ms after load finishes. Each
                        // evaluateJavascript is preceded by a null check because onDestroy may
                        // clear the WebView between calls.
                        getWebView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getProgressDialog1() != null) {
                                    getProgressDialog1().dismiss();
                                }
                                FavoriteFragment.this.setProgressDialog1(null);
                                if (getWebView() == null) { return; }
                                getWebView().evaluateJavascript("setPrevPageTab()", null);
                                if (getWebView() == null) { return; }
                                getWebView().evaluateJavascript("getInitFavoriteStatus()", null);
                                // User info and the request data are only injected when the
                                // current page has the same host as url_favorite. Pages on other
                                // hosts stop after the status call.
                                if (getWebView() == null || !isFavoriteSitePage(getWebView().getUrl())) { return; }
                                String strGetLoginData = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(), SharedFunctions.mMemberLoginPw);
                                String strGetUserInfo = String.format("getUserInfo('%s')", getUserInfoData());
                                // getRequest receives the stored login value, the device id from
                                // ConnectData.getUDID and the literal "A". Each value is placed
                                // between single quotes in the script text.
                                String strGetRequest = String.format("getRequest('%s','%s','%s')", strGetLoginData, ConnectData.getUDID(getFragmentContext()), "A");
                                getWebView().evaluateJavascript(strGetUserInfo, null);
                                if (getWebView() == null) { return; }
                                getWebView().evaluateJavascript(strGetRequest, null);
                            }
                        }, 2000);
                    }
                } else {
                    // Brand or news pages without "event" get no loading dialog and no user data,
                    // only the tab and favorite-status calls.
                    if (getWebView() != null) {
                        getWebView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getWebView() == null) { return; }
                                getWebView().evaluateJavascript("setPrevPageTab()", null);
                                if (getWebView() == null) { return; }
                                getWebView().evaluateJavascript("getInitFavoriteStatus()", null);
                            }
                        }, 2000);
                    }
                }
            } else {
                // Non-brand/news/event pages are treated as the favorites list itself. The
                // favorite button's member card counterpart is shown, and the page is initialised
                // with the data loaded in initWebView.
                ViewControl.setMemberCardBtnShow();
                if (getWebView() != null) {
                    getWebView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getProgressDialog() != null) {
                                getProgressDialog().dismiss();
                            }
                            // Dismisses the first loading dialog. htmlNeedsData is placed between
                            // single quotes as the ChungYoInit argument.
                            String strInitData = String.format("ChungYoInit('%s')", getHtmlNeedsData());
                            if (getWebView() == null) { return; }
                            getWebView().evaluateJavascript(strInitData, null);
                        }
                    }, 2000);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Message msg = getHandler().obtainMessage(2);
            msg.obj = url;
            getHandler().sendMessage(msg);

            return true; // 拒絕網頁在該裝置中被呼叫(開啟新的activity or 透過其他程式打開該網址)
        }

        // 處理網站暫時無法開啟的問題 ReceivedTitle: 網站內容改變(目前顯示網站的Title不改變)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + String.valueOf(errorCode));
            // An unsupported scheme leaves this page by popping the back stack. Execution then
            // continues to the check below.
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }
            // WebViewClient ERROR_ constants are negative, so every such code passes the "below
            // 100" test. Any reported error therefore stops loading and swaps in the fallback text
            // view.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
                if (getWebView() != null && getWebView().getVisibility() != View.GONE) {
                    getWebView().setVisibility(View.GONE);
                }
                if (getTvFavorite() != null && getTvFavorite().getVisibility() != View.VISIBLE) {
                    getTvFavorite().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Forwards load progress to the activity and watches page titles for error pages.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (getFragmentActivity() != null) {
                // Progress 0 to 100 is multiplied by 1000, so 50 is passed as 50000.
                getFragmentActivity().setProgress(newProgress * 1000);
            }
        }

        // 處理網站暫時無法開啟的問題 Error: 網站內容無改變(目前以顯示網站的Title改變為依據)
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Error pages are detected by title text, either of the two phrases. This covers
            // failures that onReceivedError does not report.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if (getWebView() != null && getWebView().getVisibility() != View.GONE) {
                    getWebView().setVisibility(View.GONE);
                }
                if (getTvFavorite() != null && getTvFavorite().getVisibility() != View.VISIBLE) {
                    getTvFavorite().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // 攔截返回鍵做webview返回上一頁的動作
    private void webViewGoBack() {
        if (!this.back) {
            if (this.webView != null) {
                this.webView.goBack();
            }
            this.back = true;
        } else {
            this.back = false;
        }
    }

    /**
     * Receives the add reply. The favorite button listener is restored first, whatever the status.
     * Only the status "00" marks the button selected and shows a confirmation dialog.
     */
    public BroadcastReceiver getAddMyFavorite_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() { // 設定點擊後呼叫網頁的getTag()
                @Override
                public void onClick(View v) {
                    if (getWebView() != null) {
                        getWebView().evaluateJavascript("getTag()", null);
                    }
                }
            });
            String message;
            String strGetAddMyFavoriteStatus = intent.getStringExtra("GetAddMyFavoriteStatus");
            // intent.getStringExtra returns null when the extra is missing, and calling equals on
            // null would throw here.
            if (strGetAddMyFavoriteStatus.equals("00")) {
                ViewControl.set_main_menu_favorite_btn_selected(ViewControl.bt_main_menu_favorite);
                message = getFragmentContext().getResources().getString(R.string.favorite_add_dialog_msg_success);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.item_my_favorite_dialog, null);
                builder.setView(layout);
                TextView tv_pos_btn = (TextView) layout.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_dialog_msg = (TextView) layout.findViewById(R.id.tv_my_favorite_dialog_msg);
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);

                tv_dialog_msg.setText(message);
                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Confirming the dialog passes a new FavoriteFragment to changeFragment,
                        // so the page and its data are loaded again from scratch.
                        changeFragment(new FavoriteFragment(), null);
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Mirror of the add receiver for delete replies. Status "00" marks the button unselected,
     * shows the delete message and then loads a new FavoriteFragment.
     */
    public BroadcastReceiver getDeleteMyFavorite_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() { // 設定點擊後呼叫網頁的getTag()
                @Override
                public void onClick(View v) {
                    if (getWebView() != null) {
                        getWebView().evaluateJavascript("getTag()", null);
                    }
                }
            });
            String message;
            String strGetDeleteMyFavoriteStatus = intent.getStringExtra("GetDeleteMyFavoriteStatus");
            if (strGetDeleteMyFavoriteStatus.equals("00")) {
                ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);
                message = getFragmentContext().getResources().getString(R.string.favorite_delete_dialog_msg_success);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater.inflate(R.layout.item_my_favorite_dialog, null);
                builder.setView(layout);
                TextView tv_pos_btn = (TextView) layout.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_dialog_msg = (TextView) layout.findViewById(R.id.tv_my_favorite_dialog_msg);
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);

                tv_dialog_msg.setText(message);
                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        changeFragment(new FavoriteFragment(), null);
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * The private accessors below are used by anonymous classes and the loader thread. They return
     * the current fields, so callers see null after onDestroy.
     */
    private Handler getHandler() {
        return this.handler;
    }
    /**
     * Compares only the hosts, so any path or scheme on the url_favorite host counts. A null
     * context or URL returns false.
     */
    private boolean isFavoriteSitePage(String url) {
        Context context = getFragmentContext();
        if (context == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(context.getResources().getString(R.string.url_favorite));
        Uri page = Uri.parse(url);
        return TextUtils.equals(base.getHost(), page.getHost());
    }
    private TextView getTvFavorite() {
        return this.tv_favorite;
    }
    private Context getFragmentContext() {
        return this.mContext;
    }
    private Activity getFragmentActivity() {
        return this.mActivity;
    }

    private WebView getWebView() {
        return this.webView;
    }
    private void setHtmlNeedsData(String htmlNeedsData) {
        this.htmlNeedsData = htmlNeedsData;
    }
    private String getHtmlNeedsData() {
        return this.htmlNeedsData;
    }
    private void setUserInfoData(String userInfoData) {
        this.getUserInfoData = userInfoData;
    }
    private String getUserInfoData() {
        return this.getUserInfoData;
    }
    private ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }
    private void setProgressDialog1(ProgressDialog progressDialog) {
        this.progressDialog1 = progressDialog;
    }
    private ProgressDialog getProgressDialog1() {
        return this.progressDialog1;
    }

    /**
     * Read and written from both the loader thread and the main thread. The flag itself is not
     * volatile, unlike addOrNot.
     */
    private boolean getFragmentNotStop() {
        return this.isFragmentNotStop;
    }
    private void setFragmentNotStop(boolean isFragmentNotStop) {
        this.isFragmentNotStop = isFragmentNotStop;
    }
}
