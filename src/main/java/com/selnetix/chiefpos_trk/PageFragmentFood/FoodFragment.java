/*
 * Shows the food pages inside a WebView and hands them data fetched in the background. Once the
 * view exists and the device is online, a background thread fetches four data strings one after
 * another and then loads the page URL on the UI thread. When a page whose URL names none of the
 * four categories finishes loading, the strings are passed to page functions after a delay. Every
 * navigation the page requests is routed through the handler as message 3 to doThingWithReturnUrl,
 * which turns share, mail and phone links into Android intents. The back key, fetch failures and
 * link handling all meet in the main-thread handler, which keys on message codes 1, 2 and 3.
 */
package com.selnetix.chiefpos_trk.PageFragmentFood;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import com.selnetix.chiefpos_trk.BaseView.RibbonMenuView;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetFoodInfoAsync;
import com.selnetix.chiefpos_trk.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FoodFragment extends BaseFragment
{
    public volatile boolean addOrNot;

    public Activity mActivity;
    public Context mContext;

    public ProgressDialog progressDialog;

    public TextView tv_food;
    public WebView webView;

    /**
     * Written by the background thread in initWebView and read later on the UI thread when a page
     * finishes loading, so they must be filled before the page URL is loaded.
     */
    public String restaurant_info;
    public String coffee_info;
    public String food_court_info;
    public String vegan_info;

    /**
     * Toggled by webViewGoBack so that only every other call actually navigates back.
     */
    public boolean back = false;
    /**
     * Cleared in onStop and set again in onResume and onViewCreated; the fetch thread checks it
     * only once, before it starts fetching.
     */
    public boolean isFragmentNotStop = true;

    // 於 Main Thread 處理各執行緒送來的訊息
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Code 1 comes from the back-key listener, code 2 from the fetch thread when data is
            // empty, and code 3 from shouldOverrideUrlLoading with the URL in msg.obj.
            switch (msg.what)
            {
                case 1: // 當按下手機 back 鍵, handler 接收到的訊息

                    // 確認選單是否有顯示, 若有就關閉選單優先
                    RibbonMenuView rbmView = ViewControl.rbmView;
                    // An open menu takes priority, so the back press closes it instead of moving
                    // the page back.
                    if(rbmView != null && rbmView.isMenuShowing())
                    {
                        // The menu is hidden 50 ms later through a separate Handler rather than
                        // right away.
                        Handler handler_Menu = new Handler();
                        handler_Menu.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    }
                    else
                    {
                        // 返回上一層網頁
                        webViewGoBack();
                    }

                    break;

                case 2: // 當載入 restaurant info. 錯誤時, handler 接收到的訊息

                    // 解掉載入圖示
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // The visibility checks make this safe to repeat: the page is swapped for the
                    // fallback text view only if it is not already in that state.
                    if (webView != null && webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                    if (tv_food != null && tv_food.getVisibility() != View.VISIBLE) {
                        tv_food.setVisibility(View.VISIBLE);
                    }

                    break;

                case 3: // 處理 shouldOverrideUrlLoading() 網頁的 return url

                    // msg.obj is the URL that the page tried to open, passed on unchanged.
                    String return_url = (String) msg.obj;

                    doThingWithReturnUrl(return_url);

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views and WebView settings are set up here, but nothing is loaded until onViewCreated
        // confirms a network connection.
        View view = inflater.inflate(R.layout.fragment_food, null);

        addOrNot = true;

        tv_food = view.findViewById(R.id.tv_food);
        webView = view.findViewById(R.id.wv_food);

        webView.getSettings().setJavaScriptEnabled(true);           // 支援 JavaScript
        webView.getSettings().setDomStorageEnabled(true);           // 支援 localStorage
        webView.getSettings().setLoadWithOverviewMode(true);        // 自動調整至適合 WebView 大小
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        webView.getSettings().setBuiltInZoomControls(false);  // 縮放 ZoomControls 是否顯示縮放 圖示 +/- , 可觸控
        webView.getSettings().setDisplayZoomControls(false);  // 關閉 android 內建 ZoomControls
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);   // 設定支援 javascript button 跳轉頁面功能

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        //callback event
        webView.setOnKeyListener(new View.OnKeyListener() {
            // onKey does not check the event action, so one press can arrive as both a down and an
            // up event and send message 1 twice; the back flag in webViewGoBack absorbs the second
            // one.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 是否是按下 BACK 鍵
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    // 處理關於手機 back 鍵的行為
                    handler.sendEmptyMessage(1);
                    // The event is consumed only when the WebView has history; otherwise returning
                    // false lets the back key reach the fragment or activity as usual.
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // After this every reference is null, which is why the thread, the delayed runnables and
        // the client callbacks all check for null before using a view or context.
        mContext = null;
        mActivity = null;

        tv_food = null;
        webView = null;

        restaurant_info = null;
        coffee_info = null;
        food_court_info = null;
        vegan_info = null;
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

        // Lets a fetch that starts after the fragment comes back to the foreground go ahead.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        isFragmentNotStop = false;

        // 解掉載入圖示
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The context is taken here as well because onViewCreated runs before onResume, and the
        // title and network check below need it.
        if(mContext == null)
        {
            mContext = getContext();
        }
        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        // 設定標題
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_food));

        if (CheckUtils.checkInternetConnection(mContext)) {
            // 顯示 Loading 訊息
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                // The cast assumes the fragment's context is an Activity; the loading dialog is
                // created only once and only while that activity is not finishing.
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // 初始化 webView
            isFragmentNotStop = true;
            initWebView();
        } else
        {
            // 警告 dialog
            new AlertDialog
                    .Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        // With no network and no way to cancel the dialog, its only button pops
                        // this fragment off the back stack.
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

    // *** private methods of this page ***
    // 初始化 webView
    private void initWebView() {
        // The shared favorite button is rebound to this page, so each tap calls the page's
        // getTag() function and ignores the result.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(webView == null) {
                    return;
                }

                webView.evaluateJavascript("getTag()", null);
            }
        });

        // 於背景執行緒取得各類資料
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // If the fragment stopped before the thread ran, nothing is fetched and the page
                // is never loaded.
                if (!isFragmentNotStop) {
                    return;
                }

                // Each execute().get() blocks this background thread until its task ends, so the
                // four fetches run one after another in the order restaurant, coffee, food court,
                // vegan. An interruption or task failure jumps to the catch, leaving later fields
                // unset and the page unloaded.
                try {
                    // 取得會員卡號
                    String member_card_num = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // the context can be null cause the fragment have been removed
                    if(mContext == null) {
                        return;
                    }
                    // 取得 restaurant 相關資料
                    restaurant_info = new GetFoodInfoAsync(mContext, member_card_num, FoodType.RESTAURANT.getValue()).execute().get();

                    // 取得 coffee 相關資料
                    coffee_info = new GetFoodInfoAsync(mContext, member_card_num, FoodType.COFFEE.getValue()).execute().get();

                    // 取得 food court 相關資料
                    food_court_info = new GetFoodInfoAsync(mContext, member_card_num, FoodType.FOOD_COURT.getValue()).execute().get();

                    // 取得 Vegan 相關資料
                    vegan_info = new GetFoodInfoAsync(mContext, member_card_num, FoodType.VEGAN.getValue()).execute().get();

                    // 有網路，連線解析失敗
                    if (restaurant_info.equals("") || coffee_info.equals("") || food_court_info.equals("")) {
                        // An empty restaurant, coffee or food court string counts as a parse
                        // failure: message 2 hides the WebView and shows the fallback text, and
                        // the URL is never loaded.
                        handler.sendEmptyMessage(2);
                        return;
                    }

                    // *** webView load url ***
                    if(mActivity == null) {
                        return;
                    }
                    // loadUrl must run on the UI thread. It is reached only after all four fetches
                    // have returned, so the fields are set before onPageFinished reads them.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String url_food = mContext.getResources().getString(R.string.url_food);

                            if(webView == null)
                            {
                                return;
                            }
                            webView.loadUrl(url_food);
                        }
                    });
                } //end of try
                catch (InterruptedException | ExecutionException e) {
                    // Any interruption or failed fetch is only printed; no dialog is dismissed and
                    // no fallback is shown from here.
                    e.printStackTrace();
                }
            }
        }); // end of thread

        // Thread 開始
        thread.start();
    }

    // 返回上一層網頁, back 旗標使連續呼叫時只有一次會生效
    private void webViewGoBack() {

        // The calls alternate. With back false, the first call goes back and sets it true; the
        // next call only sets it false. So two calls in a row, such as a key's down and up, move
        // back one page.
        if(!back) {
            // 返回上一層網頁
            if(webView == null)
            {
                return;
            }
            webView.goBack();

            back = true;
        } else {
            back = false;
        }
    }

    // 自訂 WebChromeClient 類別
    public class MyWebChromeClient extends WebChromeClient
    {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            if(mActivity != null) {
                // The 0–100 progress is multiplied by 1000 before it goes to the activity, so 50
                // becomes 50000.
                mActivity.setProgress(newProgress * 1000);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            // A page title containing either not-found phrase is treated as a load failure:
            // loading stops and the fallback text replaces the WebView.
            if(title.contains("The page cannot be found") || title.contains("網頁無法使用"))
            {
                view.stopLoading();

                if(webView != null && webView.getVisibility() != View.GONE)
                {
                    webView.setVisibility(View.GONE);
                }
                if(tv_food != null && tv_food.getVisibility() != View.VISIBLE)
                {
                    tv_food.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    // 自訂 WebViewClient 類別
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // 交由 Main Thread 處理 return url
            Message message = handler.obtainMessage(3, url);
            // The URL is handed to the main thread as message 3 instead of being handled inside
            // this callback.
            handler.sendMessage(message);

            // Returning true means the WebView never opens these URLs itself; a URL that matches
            // no branch in doThingWithReturnUrl is dropped.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // WebViewClient error codes are negative constants. Any code outside 100–399 other
            // than unsupported scheme (-10) falls to the second branch; for example, a host lookup
            // failure (-2) is below 100 and shows the fallback text.
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // 錯誤代碼為 -10, 立即回上一頁
            if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
            {
                // Pop up (back) the fragment.
                GlobalData.fm.popBackStack();
            }
            else if(errorCode >= 400 || errorCode < 100)
            {
                view.stopLoading();

                if(webView != null && webView.getVisibility() != View.GONE)
                {
                    webView.setVisibility(View.GONE);
                }
                if(tv_food != null && tv_food.getVisibility() != View.VISIBLE)
                {
                    tv_food.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // A URL with none of the four keywords is taken as the landing page and gets the data;
            // a category URL gets the member card button instead.
            if(!(url.contains("restaurant") || url.contains("foodCourt") || url.contains("coffee") || url.contains("vegan")))
            {
                // 設置 Delay 時間
                if(webView == null) {
                    return;
                }
                // The data is passed 2000 ms after the page finishes, and the loading dialog is
                // dismissed only then.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // *** 將資料帶入網頁進行初始化 ***
                        String script_restaurant = String.format("getRestaurant('%s')", restaurant_info);
                        // Each string is placed as-is between single quotes as a JavaScript string
                        // argument.
                        String script_coffee = String.format("getCoffee('%s')", coffee_info);
                        String script_food_court = String.format("getFoodCourt('%s')", food_court_info);
                        String script_vegan = String.format("getVegan('%s')", vegan_info);

                        // The check is repeated before each call because onDestroy can null the
                        // WebView at any point on the UI thread.
                        if(webView == null) {
                            return;
                        }
                        webView.evaluateJavascript(script_restaurant, null);

                        if(webView == null) {
                            return;
                        }
                        webView.evaluateJavascript(script_coffee, null);

                        if(webView == null) {
                            return;
                        }
                        webView.evaluateJavascript(script_food_court, null);

                        if(webView == null) {
                            return;
                        }
                        webView.evaluateJavascript(script_vegan, null);
                    }
                }, 2000);} // end of block Delay.
            else if((url.contains("restaurant") && !url.contains("restaurant-"))
                    || (url.contains("foodCourt") && !url.contains("foodCourt-"))
                    || (url.contains("coffee") && !url.contains("coffee-"))
                    || (url.contains("vegan") && !url.contains("vegan-"))){
                // This runs only when a keyword is present without a trailing hyphen. For example,
                // a URL ending in "restaurant" shows the button, but one ending in "restaurant-5"
                // fails this test for restaurant.
                ViewControl.setMemberCardBtnShow();
            }
        }
    }

    // 處理 shouldOverrideUrlLoading() 網頁的 return url
    private void doThingWithReturnUrl(String url) {
        try {
            // The branches are tested in order and the first substring match wins, so a URL that
            // contains several keywords is handled by the earliest one.
            if(url.contains("shareToFB")) {

                // split("=")[1] keeps only the text between the first and second '='. A missing or
                // malformed part throws, and the generic catch below swallows it.
                String url_string = url.split("=")[1];
                url_string = URLDecoder.decode(url_string,"utf-8");

                // 如果沒有字串帶過來, 顯示錯誤訊息
                if(url_string.contains("urlNotFound")) {
                    if(mContext == null) {
                        return;
                    }
                    String failed_message = mContext.getResources().getString(R.string.text_failed_to_share);
                    String failed_title = mContext.getResources().getString(R.string.text_failed);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failed_title, failed_message);
                }
                else {
                    // 回傳的參數, 以等號為間隔
                    String[] params = url_string.split("u=")[1].split("=");

                    // Worked case: a decoded string "x?u=page.php&t=42" gives "page.php&t=42"
                    // after "u=", which splits into note "page.php&t" and link "42".
                    String note = params[0];
                    String url_link = params[1];

                    // Continuing the case above: the note decodes to "page.php&t", "php&t" becomes
                    // "php?", and the link is appended, giving "page.php?42" as the shared text.
                    url_link = URLDecoder.decode(note, "utf-8").replace("php&t", "php?") + url_link;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url_link);

                    if(mActivity == null) {
                        return;
                    }
                    // Finds every activity that can take a plain-text send, and picks the first
                    // whose lower-cased package name starts with the matched prefix.
                    List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities( intent, 0);
                    boolean found = false;
                    for (ResolveInfo info : matches) {

                        // 找出 Facebook app
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                            intent.setPackage(info.activityInfo.packageName);
                            found = true;
                            break;
                        }
                    }

                    // 沒有 Facebook app 時, 改為開啟網址
                    if(!found) {
                        // With no match, a view intent opens the whole decoded string from the
                        // first split, not the rebuilt link text.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_string));
                    }

                    if(mContext == null) {
                        return;
                    }
                    mContext.startActivity(intent);
                } // end of else
            }
            else if(url.contains("shareToLINE")) {

                // The value is decoded twice because it arrives encoded twice. For example,
                // "%253F" becomes "%3F" and then "?"; any " || " left after that is also turned
                // into "?".
                String url_string = url.split("=")[1];
                url_string = URLDecoder.decode(url_string,"utf-8");
                url_string = URLDecoder.decode(url_string,"utf-8");
                url_string = url_string.replace(" || ", "?");

                // 如果沒有字串帶過來, 顯示錯誤訊息
                if(url_string.contains("urlNotFound")) {
                    if(mContext == null) {
                        return;
                    }
                    String failed_message = mContext.getResources().getString(R.string.text_failed_to_share);
                    String failed_title = mContext.getResources().getString(R.string.text_failed);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failed_title, failed_message);
                }
                else {
                    // 取 "/?" 之後的內容
                    url_string = url_string.split("/\\?")[1];

                    // Only the text after the first "/?" is shared. If that marker is missing, the
                    // index throws and the catch swallows it.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url_string);

                    if(mActivity == null) {
                        return;
                    }
                    List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities( intent, 0);

                    // When no package matches, the intent stays open to any plain-text receiver,
                    // so the system picks the target.
                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                            intent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }

                    if(mContext == null) {
                        return;
                    }
                    mContext.startActivity(intent);
                } // end of else
            }
            else if(url.contains("mailto")) {

                // Takes the text after the first ":?" and decodes it. For example,
                // "mailto:?subject=Hi&body=<b>x</b>" leaves "subject=Hi&body=<b>x</b>".
                String url_string = url.split(":\\?")[1];
                url_string = URLDecoder.decode(url_string,"utf-8");

                // 如果沒有字串帶過來, 顯示錯誤訊息
                if(url_string.contains("urlNotFound")) {
                    if(mContext == null) {
                        return;
                    }
                    String failed_message = mContext.getResources().getString(R.string.text_failed_to_share);
                    String failed_title = mContext.getResources().getString(R.string.text_failed);

                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failed_title, failed_message);
                }
                else {
                    // 回傳的參數, 以 & 為間隔
                    String[] params = url_string.split("&");

                    // From that example, the subject is "Hi" and the body "<b>x</b>", which
                    // Html.fromHtml turns into styled text. Only the first two '&' parts are used,
                    // and a missing body part throws and is caught below.
                    String subject = params[0];
                    subject = subject.replace("subject=", "");
                    String body = params[1];
                    body = body.replace("body=", "");

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 郵件標題
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    // 郵件內容
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                    emailIntent.setType("message/rfc822");
                    if(mContext == null) {
                        return;
                    }
                    // The new-task flag and the message/rfc822 type go on the inner intent, and
                    // the chooser lets the user pick the mail app.
                    mContext.startActivity(Intent.createChooser(emailIntent, "Share to Email..."));
                } // end of else
            }
            else if(url.contains("tel")) {
                // Every '+' is removed before dialing, so "tel:+123" becomes "tel:123".
                // ACTION_DIAL only opens the dialer and does not place the call.
                String url_string = url.replace("+", "");

                //呼叫電話
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url_string));

                if(mContext == null) {
                    return;
                }
                mContext.startActivity(intent);
            }


        } catch (UnsupportedEncodingException uee) {

            //*** Exception Process ***
            uee.printStackTrace();
        }
        catch (Exception e)
        {
            //*** Exception Process ***
            e.printStackTrace();
        }
    }
}
