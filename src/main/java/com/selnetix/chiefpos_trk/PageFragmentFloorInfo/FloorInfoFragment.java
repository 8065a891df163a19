/*
 * Shows floor information in a WebView. A worker thread fetches the floor data, the floor page is
 * loaded on the UI thread, and when the page finishes loading the data is injected through a
 * delayed JavaScript call. Links the page tries to open are intercepted: web, phone, share and
 * mail links become intents, and every other URL is posted to the handler as message 2 and
 * dispatched by doThingWithReturnUrl. That method fetches floor details, runs brand searches or
 * toggles a brand favourite. The handler, the web clients and the worker threads share the cached
 * context, the fetched strings and the detail and favourite flags, and onViewCreated must fill the
 * page URLs before any load starts.
 */
package com.selnetix.chiefpos_trk.PageFragmentFloorInfo;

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
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PageFragmentFood.FoodFragment;
import com.selnetix.chiefpos_trk.PostAsync.AddMyFavoriteBrandsAsync;
import com.selnetix.chiefpos_trk.PostAsync.DeleteMyFavoriteBrandsAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetFloorDetailAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetFloorInfoAsync;
import com.selnetix.chiefpos_trk.PostAsync.SearchFloorBrandAsync;
import com.selnetix.chiefpos_trk.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;
import org.json.JSONObject;

public class FloorInfoFragment extends BaseFragment
{
    /**
     * Cached in onViewCreated and onResume and set to null in onDestroy; callbacks and worker
     * threads check these for null and return early, because they can run after the fragment is
     * destroyed.
     */
    public Context mContext;
    public Activity mActivity;

    public TextView tv_floor_info;
    public WebView webView;

    /**
     * Result of GetFloorInfoAsync, passed to the floor page's ChungYoInit call; String.format puts
     * it between single quotes exactly as fetched.
     */
    public String htmlNeedsData;
    public String floorInfoUrl;
    /**
     * Result of the last floor detail fetch, passed to ChungYoInit once the detail page finishes
     * loading.
     */
    public String floorDetailString = "";
    public String floorDetailUrl;

    /**
     * Set true when the detail page is loaded from doThingWithReturnUrl, and set true by
     * onPageFinished for a detail URL containing "#page"; the back handler clears one of them on
     * each back step.
     */
    public volatile boolean isInDetailOrNot = false;
    public volatile boolean inInnerDetailOrNot = false;
    /**
     * True means the next favourite tap sends an add request and false means it sends a delete;
     * the page's initial status sets it, and each request flips it.
     */
    public volatile boolean addOrNot = true;
    /**
     * Makes webViewGoBack alternate: one call goes back and sets this flag, and the next call only
     * clears it.
     */
    public boolean back = false;

    /**
     * One dialog per page kind: floor info, brand page and floor detail. Each is created only
     * while its field is still null, so a single instance is reused and dismissed on every later
     * load and in onStop.
     */
    public ProgressDialog progressDialog;
    public ProgressDialog progressDialog1;
    public ProgressDialog progressDialog2;

    /**
     * Guards initWebView's worker: it is true from onViewCreated and onResume and false after
     * onStop or after the worker finishes its one fetch.
     */
    public boolean isFragmentNotStop = true;

    /**
     * Builds the view and configures the WebView; JavaScript must be on because data reaches the
     * page only through evaluateJavascript calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_floor_info, null);
        tv_floor_info = (TextView) rootView.findViewById(R.id.tv_floor_info);
        webView = (WebView) rootView.findViewById(R.id.wv_floor_info);
        WebSettings FIsetting = webView.getSettings();
        FIsetting.setJavaScriptEnabled(true);
        FIsetting.setDomStorageEnabled(true);
        // Overview mode together with the wide viewport makes the page fit the screen width
        // instead of opening zoomed in.
        FIsetting.setLoadWithOverviewMode(true);
        FIsetting.setUseWideViewPort(true);
        FIsetting.setTextSize(WebSettings.TextSize.NORMAL);
        // The custom clients route link clicks, finished loads, errors, page titles and progress
        // back into this fragment.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // The back key is consumed only when the WebView has history; it is then handled as
        // handler message 1, and otherwise false lets the activity handle back.
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
                {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Clears the references so that delayed runnables, worker threads and web callbacks which
     * check for null stop instead of touching a destroyed view.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        tv_floor_info = null;
        webView = null;
        htmlNeedsData = null;
        floorDetailString = null;
        floorDetailUrl = null;
        floorInfoUrl = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mContext == null)
            mContext = this.getContext();
        if (mActivity == null)
            mActivity = this.getActivity();
        isFragmentNotStop = true;
    }

    /**
     * Clears the fetch flag and dismisses any loading dialog that is still showing, since the
     * delayed runnables that would dismiss them may never run.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        isFragmentNotStop = false;
        if (progressDialog != null)
            progressDialog.dismiss();
        if (progressDialog1 != null)
            progressDialog1.dismiss();
        if (progressDialog2 != null)
            progressDialog2.dismiss();
    }

    /**
     * The page URLs are read from resources before initWebView starts, so floorInfoUrl is already
     * set when the worker posts loadUrl.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = this.getContext();
        if (mActivity == null)
            mActivity = this.getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));
        floorDetailUrl = mContext.getResources().getString(R.string.url_floor_detail);
        floorInfoUrl = mContext.getResources().getString(R.string.url_floor_info);
        isFragmentNotStop = true;
        // Without a connection, a dialog that cannot be cancelled is shown instead, and its only
        // button pops the fragment off the back stack.
        if (CheckUtils.checkInternetConnection(mContext))
            initWebView();
        else
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
    }

    // 客製化Handler取代traditional的Handler
    public Handler handler = new Handler()
    {
        // Bound to the looper of the thread that constructs the fragment. Message 1 is the back
        // key, message 2 carries a page URL as obj, and message 3 swaps the WebView for the
        // fallback text.
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // An open side menu takes the back press: it is hidden after 50 ms and the
                    // WebView history stays untouched.
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing())
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    else
                    {
                        webViewGoBack();
                        // Each back step while in detail clears one level, the inner flag first if
                        // set and otherwise the outer one; the page title returns to floor info in
                        // both cases.
                        if (isInDetailOrNot) // 往上一頁
                        {
                            if (!inInnerDetailOrNot)
                            {
                                ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));
                                isInDetailOrNot = false;
                            }
                            else
                            {
                                ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));
                                inInnerDetailOrNot = false;
                            }
                        }
                    }
                    break;
                case 2:
                    String url = (String) msg.obj;
                    doThingWithReturnUrl(url);
                    break;
                // Sent by initWebView when the floor data comes back null or empty; the error
                // callbacks make the same view swap directly.
                case 3:
                    if (webView != null && webView.getVisibility() != View.GONE)
                        webView.setVisibility(View.GONE);
                    if (tv_floor_info != null && tv_floor_info.getVisibility() != View.VISIBLE)
                        tv_floor_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Decides what happens to each link and each finished load in the WebView.
     */
    public class MyWebViewClient extends WebViewClient
    {
        private MyWebViewClient()
        {
        }

        /**
         * The branches are tested in order and the first match wins, so an https URL that also
         * contains "mailto" gets the web confirmation dialog. Every path returns true unless the
         * context is null, so the WebView never loads an intercepted URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.contains("http://") || url.contains("https://"))
            {
                if (mContext == null)
                    return false;
                new AlertDialog.Builder(mContext).setTitle("提醒").setMessage("即將為您轉跳網頁, 請問是否確認轉跳?")
                        .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The intent is built from the captured URL only after the user
                                // confirms, and a destroyed fragment opens nothing.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (mContext == null)
                                    return;
                                mContext.startActivity(intent);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
            else if (url.contains("jumpToSidebarPage"))
            {
                // Takes the text between the first and second '=': for "...jumpToSidebarPage=2" it
                // is "2", which opens FoodFragment. Other values do nothing but are still
                // consumed.
                String[] urlE = url.split("=");
                if (urlE[1].equals("2")) // dishments
                    changeFragment(new FoodFragment(), null);
            }
            else if (url.startsWith("tel:")) // html call phone
            {
                // <a href="tel:XXXXXXX" />
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                if (mContext == null)
                    return false;
                mContext.startActivity(intent);
            }
            else if (url.contains("shareToFB"))
            {
                // The share value after the first '=' is decoded once; the marker "urlNotFound" in
                // it means there is nothing to share, and an error dialog is shown instead.
                String[] urlE = url.split("=");
                String path = urlE[1];
                try {
                    path = URLDecoder.decode(path, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (!path.contains("urlNotFound"))
                {
                    String message;
                    // Builds the shared text from what follows the first "u=". For example,
                    // "s?u=h%2Fp.php&t=5" splits into "h%2Fp.php&t" and "5", decodes to
                    // "h/p.php&t", becomes "h/p.php?" and then "h/p.php?5". Text after a further
                    // '=' is not used.
                    String[] href1 = path.split("u=");
                    String[] href2 = href1[1].split("=");
                    message = href2[0];
                    try {
                        message = URLDecoder.decode(message, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    message = message.replace("php&t", "php?");
                    message = message + href2[1];
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    if (mActivity == null)
                        return false;
                    boolean facebookAppFound = false;
                    // Targets the first installed ACTION_SEND handler whose package starts with
                    // the prefix tested here; if none matches, the decoded share path is opened
                    // with ACTION_VIEW instead.
                    List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                            intent.setPackage(info.activityInfo.packageName);
                            facebookAppFound = true;
                            break;
                        }
                    }
                    if (!facebookAppFound)
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    }
                    if (mContext == null)
                        return false;
                    mContext.startActivity(intent);
                    return true;
                }
                else
                {
                    if (mContext == null)
                        return false;
                    String failed = mContext.getResources().getString(R.string.text_failed);
                    String failedToShare = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failed, failedToShare);
                }
            }
            else if (url.contains("shareToLINE"))
            {
                // The value is decoded twice because it arrives double-encoded; " || " then stands
                // for '?', and only the text after the first "/?" is shared, so "a/?b" shares "b".
                String urla = url.split("=")[1];
                try {
                    urla = URLDecoder.decode(urla, "utf-8");
                    urla = URLDecoder.decode(urla, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                urla = urla.replace(" || ", "?");
                if (!urla.contains("urlNotFound"))
                {
                    String[] urlE = urla.split("/\\?");
                    String urlText = urlE[1];
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, urlText);
                    if (mActivity == null)
                        return false;
                    // When no package matches the tested prefix, the intent stays untargeted and
                    // the system chooses the receiving app.
                    List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(intent,0);
                    for (ResolveInfo info : matches)
                    {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android"))
                        {
                            intent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }
                    if (mContext == null)
                        return false;
                    mContext.startActivity(intent);
                }
                else
                {
                    if (mContext == null)
                        return false;
                    String failed = mContext.getResources().getString(R.string.text_failed);
                    String failedToShare = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failed, failedToShare);
                }
            }
            else if (url.contains("mailto"))
            {
                // Takes the part after the first ":?" and decodes it, then splits it on '&': the
                // first piece gives the subject and the second the body, with their "subject=" and
                // "body=" prefixes removed. Text after any further '&' is dropped.
                String mailURL = url.split(":\\?")[1];
                try {
                    mailURL = URLDecoder.decode(mailURL, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (!mailURL.contains("urlNotFound"))
                {
                    String[] mList = mailURL.split("&");
                    String subject = mList[0].replace("subject=", "");
                    String message = mList[1].replace("body=", "");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The body is parsed as HTML, so markup in it becomes styled text in the mail
                    // app.
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                    intent.setType("message/rfc822");
                    if (mContext == null)
                        return false;
                    // A chooser is always shown, so the user picks the mail app.
                    mContext.startActivity(Intent.createChooser(intent, "Share to Email..."));
                }
                else
                {
                    if (mContext == null)
                        return false;
                    String failed = mContext.getResources().getString(R.string.text_failed);
                    String failedToShare = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, failed, failedToShare);
                }
            }
            else
            {
                // Any other URL is a callback from the page, handed to doThingWithReturnUrl
                // through handler message 2.
                Message message = handler.obtainMessage(2, url);
                handler.sendMessage(message);
            }
            return true;
        }

        /**
         * Error code -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME, and it leaves the page. Every
         * WebViewClient error code is negative, so all of them, including -10, also stop loading
         * and show the fallback text.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);
            if (errorCode == -10)
                GlobalData.fm.popBackStack();
            if (errorCode >= 400 || errorCode < 100)
            {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);
                if (tv_floor_info != null && tv_floor_info.getVisibility() != View.VISIBLE)
                    tv_floor_info.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The ChungYoInit calls are delayed, 2000 ms for the floor page and 1200 ms for the
         * others, and a loading dialog covers the wait. The casts need mContext to be the hosting
         * Activity.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        { // 網址轉換完成即load data
            if (url.contains("floor_info"))
            {
                if (mContext == null)
                    return;
                if (progressDialog == null && !((Activity) mContext).isFinishing())
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                if (webView == null)
                    return;
                webView.postDelayed(new Runnable() {
                    public void run() {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        String data = String.format("ChungYoInit('%s')", htmlNeedsData);
                        if (webView == null)
                            return;
                        webView.evaluateJavascript(data, null);
                    }
                }, 2000);
                // A floor info URL with a "#page-" fragment is a brand page: the title changes,
                // and the page's getInitFavoriteStatus script runs after 1200 ms.
                if (url.contains("#page-"))
                {
                    if (mContext == null)
                        return;
                    ViewControl.setPageName_id(mContext, R.string.page_brand_info);
                    if (progressDialog1 == null && !((Activity) mContext).isFinishing())
                        progressDialog1 = ViewControl.setLoadingDialog(mContext);
                    if (webView == null)
                        return;
                    webView.postDelayed(new Runnable() {
                        public void run() {
                            if (progressDialog1 != null)
                                progressDialog1.dismiss();
                            if (webView == null)
                                return;
                            webView.evaluateJavascript("getInitFavoriteStatus()", null);
                        }
                    }, 1200);
                }
            }
            else if (url.contains("floor_detail"))
            {
                // A detail URL with "#page" is the inner brand page, which marks the inner detail
                // level for the back handler.
                if (url.contains("#page"))
                {
                    inInnerDetailOrNot = true;
                    if (mContext == null)
                        return;
                    ViewControl.setPageName_id(mContext, R.string.page_brand_info);
                    if (progressDialog1 == null && !((Activity) mContext).isFinishing())
                        progressDialog1 = ViewControl.setLoadingDialog(mContext);
                    if (webView == null)
                        return;
                    webView.postDelayed(new Runnable() {
                        public void run() {
                            if (progressDialog1 != null)
                                progressDialog1.dismiss();
                            if (webView == null)
                                return;
                            webView.evaluateJavascript("getInitFavoriteStatus()", null);
                        }
                    }, 1200);
                }
                else
                {
                    if (mContext == null)
                        return;
                    if (progressDialog2 == null && !((Activity) mContext).isFinishing())
                        progressDialog2 = ViewControl.setLoadingDialog(mContext);
                    if (webView == null)
                        return;
                    webView.postDelayed(new Runnable() {
                        public void run() {
                            if (progressDialog2 != null)
                                progressDialog2.dismiss();
                            String data = String.format("ChungYoInit('%s')", floorDetailString);
                            if (webView == null)
                                return;
                            webView.evaluateJavascript(data, null);
                        }
                    }, 1200);
                }
            }
        }
    }

    /**
     * Reports load progress and catches error pages that the server answers with a normal title.
     */
    public class MyWebChromeClient extends WebChromeClient
    {
        private MyWebChromeClient()
        {
        }

        @Override
        public void onProgressChanged(WebView myWebView, int progress)
        {
            // Forwards WebView progress to the activity, multiplied by 1000.
            if (mActivity != null)
                mActivity.setProgress(progress * 1000);
        }

        @Override // 網址頁面404
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
            // A title matching either "page cannot be found" text is handled like a load error:
            // loading stops and the fallback text view replaces the WebView.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用"))
            {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);
                if (tv_floor_info != null && tv_floor_info.getVisibility() != View.VISIBLE)
                    tv_floor_info.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The fetch runs on its own thread because AsyncTask.get blocks until the result arrives. A
     * non-empty result loads the floor page on the UI thread, and a null or empty one sends
     * message 3. If get fails, the exception is only printed and neither of these happens.
     */
    private void initWebView()
    {
        Thread getHtmlAndDataThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFragmentNotStop)
                {
                    try {
                        GetFloorInfoAsync floorInfoAsync = new GetFloorInfoAsync(mContext);
                        htmlNeedsData = floorInfoAsync.execute().get();
                        if (htmlNeedsData != null && !htmlNeedsData.equals(""))
                        {
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (webView == null)
                                        return;
                                    webView.loadUrl(floorInfoUrl);
                                }
                            });
                        }
                        else
                            handler.sendEmptyMessage(3);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                    // Cleared after the single attempt, so the check at the start only skips the
                    // fetch when the fragment has already stopped before the thread runs.
                    isFragmentNotStop = false;
                }
            }
        });
        getHtmlAndDataThread.start();
    }

    /**
     * Only the calls made while the flag is clear move the WebView back, so of two calls in a row
     * the first goes back and the second resets the flag.
     */
    private void webViewGoBack()
    {
        if (!back)
        {
            if (webView == null)
                return;
            webView.goBack();
            back = true;
        }
        else
            back = false;
    }

    /**
     * Runs on the handler's thread and dispatches on a marker in the URL. Any exception, such as a
     * missing '=' or '&' piece, is printed, and that URL is ignored.
     */
    private void doThingWithReturnUrl(String url)
    {
        String data = null;
        try {
            if (url.contains("redirectApi_2-19"))
            {
                String path = url.split("&")[0];
                String function = url.split("&")[1];
                String d1 = path.split("=")[1];
                d1 = URLDecoder.decode(d1, "utf-8");
                d1 = URLDecoder.decode(d1, "utf-8");
                if (mContext == null)
                    return;
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                if (mContext == null)
                    return;
                // get() waits for the detail on a worker thread, not the UI thread, and the page is
                // loaded on the UI thread.
                final GetFloorDetailAsync getFloorDetailAsync = new GetFloorDetailAsync(mContext, memberCardNumber, d1);
                getFloorDetailAsync.execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                String data = getFloorDetailAsync.get();
                // Stored even when no page loads, and read by onPageFinished when the detail page
                // finishes.
                floorDetailString = data;
                if (mActivity == null)
                    return;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                // The detail page is loaded only when the function names floor_detail and the
                // fetch returned something. Setting the detail flag first lets the back key reset
                // the title later.
                if (function.contains("floor_detail") && data != null && !data.equals(""))
                {
                    isInDetailOrNot = true;
                    if (webView == null)
                        return;
                    webView.loadUrl(floorDetailUrl);
                }
                    }
                });
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (url.contains("getInitFavoriteStatus")) // the brand page's status: 1 is already a favourite
            {
                // "...=1" makes the next tap delete; any other value, "0" included, makes it add.
                addOrNot = !url.split("=")[1].equals("1");
            }
            else if (url.contains("getFavoriteItemTag"))
            {
                // The tag is decoded twice, and the member id, password and card number come from
                // shared preferences for the request.
                String path = url.split("=")[1];
                data = URLDecoder.decode(path, "utf-8");
                data = URLDecoder.decode(data, "utf-8");
                if (mContext == null)
                    return;
                String iId = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                String iPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                // The favourite button's click listener is cleared before either request. The flag
                // is flipped right away without waiting for the request's result, so the next tap
                // sends the opposite request.
                if (addOrNot)
                {
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                    if (mContext == null)
                        return;
                    AddMyFavoriteBrandsAsync addMyFavoriteBrandsAsync = new AddMyFavoriteBrandsAsync(mContext, cardNum, iId, iPw, data);
                    addMyFavoriteBrandsAsync.execute();
                    addOrNot = false;
                }
                else
                {
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                    if (mContext == null)
                        return;
                    DeleteMyFavoriteBrandsAsync deleteMyFavoriteBrandsAsync = new DeleteMyFavoriteBrandsAsync(mContext, cardNum, iId, iPw, data);
                    deleteMyFavoriteBrandsAsync.execute();
                    addOrNot = true;
                }
            }
            else if (url.contains("searchFloorBrand"))
            {
                // The search text is decoded once, and its result is returned to the page from a
                // worker thread.
                String searchText = url.split("=")[1];
                searchText = URLDecoder.decode(searchText, "utf-8");
                // get() waits for the result on a worker thread, not the UI thread, and the result
                // goes to the page on the UI thread.
                final SearchFloorBrandAsync searchFloorBrandAsync = new SearchFloorBrandAsync(mContext, searchText);
                searchFloorBrandAsync.execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                String data = searchFloorBrandAsync.get();
                if (mActivity == null)
                    return;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                // An empty result sends nothing to the page. JSONObject.quote makes the result a
                // JavaScript string literal, so {"a":1} is passed as "{\"a\":1}".
                if (!data.equals(""))
                {
                    String callback = String.format("UpdateSearchResult(%s)", JSONObject.quote(data));
                    if (webView == null)
                        return;
                    webView.evaluateJavascript(callback, null);
                }
                    }
                });
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
