/*
 * Builds the member home screen: a header with the member's name, grade, avatar and chosen
 * merchant logo, five balance tiles, a row of merchant switchers, an auto-rotating image pager, a
 * news list and an embedded WebView that covers the page when a link is opened. onViewCreated
 * drives the loading. When online, it starts one background thread that fetches app data and then
 * fills the pager and news list. If the member is logged in, it starts another that runs the
 * balance requests and copies the GlobalData counters into the tiles. Background work posts back
 * through mActivity.runOnUiThread and checks mContext first, because onDestroy clears mContext,
 * mActivity and the views to signal that the fragment is gone.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.Activity.MemberLoginActivity;
import com.selnetix.chiefpos_trk.Adapter.HomeNewsListAdapter;
import com.selnetix.chiefpos_trk.Adapter.HomePagerAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.HomeNewsListView;
import com.selnetix.chiefpos_trk.GlobalUtils.IsECPageExpired;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PageFragmentCheckPoint.CheckPointFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWallet.EWalletFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletCoin.EWalletCoinFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher.EWalletVoucherFragment;
import com.selnetix.chiefpos_trk.PageFragmentNews.NewsItem;
import com.selnetix.chiefpos_trk.PostAsync.CheckBalanceAmountAsync;
import com.selnetix.chiefpos_trk.PostAsync.CheckEWalletBalanceAsync;
import com.selnetix.chiefpos_trk.PostAsync.EcGetTokenAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends BaseFragment
{
    public static final int NOTHING_TO_SHOW = 1;
    public static final int SHOW_LIST_VIEW = 0;

    /**
     * Cached host context and activity, filled only when null in onCreateView, onViewCreated and
     * onResume and cleared in onDestroy; a null mContext is the signal every posted runnable and
     * worker thread checks before touching views.
     */
    public Context mContext;
    public Activity mActivity;

    //首頁圖片輪播
    public ViewPager viewPager;
    public HomePagerAdapter adapter;
    public WebView webView;
    public ScrollView sv_home;

    /**
     * isFragmentNotStop and isCheckBalanceNotStop are set true before loading and false in onStop;
     * each loader thread reads its flag once when it starts and clears it when done, so it does
     * nothing if the fragment stopped before the thread began.
     */
    public boolean isFragmentNotStop = true;
    public boolean isHomeNewsNotStop = true;
    public boolean isCheckBalanceNotStop = true;
    public boolean isGetPointNotStop = true;

    //四個介面引導
    public HomeNewsListView homeNewsListView;
    public TextView tv_value_phase_1;
    public TextView tv_value_phase_2;
    public TextView tv_value_phase_3;
    public TextView tv_value_phase_4;
    public TextView tv_value_phase_5;
    public ArrayList<NewsItem> homeNewsItemArrayList;
    //HorizontalScrollView
    public HorizontalScrollView hs_goodsButtonList;                            //購物按鈕捲動面板
    public ArrayList<Button> goodsButtonList;
    public int offsetX;                                                        //x軸的偏移量
    public int currentPage;                                                    //當前頁面
    public int goodsButtonListWidth;                                           //購物按鈕集合的總寬度(pixel)

    //連到EC後台的參數
    public String EcToken;                                                     //EC後台的Token
    /**
     * OpenECUrlAndAutoLogin sets ECLoginUrl and EcToken before LoginToEC runs on another thread,
     * which reads them and writes the response body into ECLoginResponseString; the join in
     * OpenECUrlAndAutoLogin is what orders these reads and writes.
     */
    public String ECLoginUrl;
    public String ECLoginResponseString;

    //載入動畫
    public ProgressDialog progressDialog;

    //自動捲動圖片Handler
    public Handler autoScrollHandler = new Handler();

    //自動捲動圖片執行緒
    public Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // onDestroy sets autoScrollHandler to null; a callback already posted still runs once,
            // finds null here and ends the loop without rescheduling.
            if(autoScrollHandler == null)
            {
                return;
            }
            // Rescheduling before advancing the page keeps the loop alive even when the page
            // change below throws, for example while the pager has no adapter yet and getAdapter()
            // returns null; the delay comes from AppData.app34.
            autoScrollHandler.postDelayed(autoScrollRunnable, AppData.app34);
            try
            {
                // Wraps to the first page after the last: with 3 pages and current item 2, (2 + 1)
                // % 3 = 0. A page count of 0 makes the modulo throw ArithmeticException, which the
                // catch absorbs.
                int index = (viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount();
                viewPager.setCurrentItem(index, true);
            }catch (Exception e)
            {
                e.getMessage();
            }
        }
    };

    //取得EC後台Token
    public Runnable EcGetTokenAsyncThread = new Runnable() {
        @Override
        public void run() {
            try
            {
                // Reads the stored card number and login password, runs EcGetTokenAsync and blocks
                // this worker thread on get() until it finishes; any failure is swallowed, so
                // callers learn the outcome only by re-reading the token from
                // SharePreferencesUtility after joining this thread.
                String memberLoginPassword = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                EcGetTokenAsync ecGetTokenAsync = new EcGetTokenAsync(mContext, memberCardNumber, memberLoginPassword);
                ecGetTokenAsync.execute().get();
            } catch (Exception e)
            {
            }
        }
    };

    //登入EC後台
    public Runnable mutiThread = new Runnable() {
        @Override
        public void run() {
            // OpenECUrlAndAutoLogin starts this runnable on its own thread and joins it, so the
            // HTTP request in LoginToEC runs on a worker thread while the caller still waits for
            // ECLoginResponseString.
            LoginToEC();
        }
    };

    public HomeFragment()
    {
        //空建構子
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, null);

        // The instance may keep mContext and mActivity from an earlier view; only onDestroy clears
        // them, so they are filled here only when missing.
        if(mContext == null)
        {
            mContext = this.getContext();
        }
        if(mActivity == null)
        {
            mActivity = this.getActivity();
        }

        viewPager = (ViewPager)v.findViewById(R.id.view_pager_home);
        sv_home = (ScrollView)v.findViewById(R.id.sv_home);
        webView = (WebView)v.findViewById(R.id.wv_home_fragment);

        // JavaScript, overview mode and wide viewport make pages loaded into this WebView render
        // scaled to the WebView's width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // This replaces the plain WebViewClient set two lines above; only the last client set is
        // used, so WebViewClientForLine decides how link navigation inside the WebView is handled.
        webView.setWebViewClient(new WebViewClientForLine()); //用此方法來處理 LINE 點擊後到 LINE APP 再開啟

        //跟JS互動
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //連結可多視窗開啟，而且能跟 html 作 data 交換
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setDisplayZoomControls(false);
        //設置可以用雙指縮放
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        //設置可以跨多網域取content資源
        webView.getSettings().setDomStorageEnabled(true);
        //設置DOM儲存能力，如果沒設這行， html SessionStorage 與 LocalStorage 會失效


        LinearLayout lo_1 = (LinearLayout)v.findViewById(R.id.lo_phase_1);
        // All five tiles share MyOnClickListener, which first checks the login status and then
        // picks the target page from the clicked view's id.
        lo_1.setOnClickListener(new MyOnClickListener());
        LinearLayout lo_2 = (LinearLayout)v.findViewById(R.id.lo_phase_2);
        lo_2.setOnClickListener(new MyOnClickListener());
        LinearLayout lo_3 = (LinearLayout)v.findViewById(R.id.lo_phase_3);
        lo_3.setOnClickListener(new MyOnClickListener());
        LinearLayout lo_4 = (LinearLayout)v.findViewById(R.id.lo_phase_4);
        lo_4.setOnClickListener(new MyOnClickListener());
        LinearLayout lo_5 = (LinearLayout)v.findViewById(R.id.lo_phase_5);
        lo_5.setOnClickListener(new MyOnClickListener());

        // These value views get "－－" in onViewCreated when logged out, or the GlobalData counters
        // from loadBalanceInquiryData when logged in.
        tv_value_phase_1 = (TextView)v.findViewById(R.id.tv_value_phase_1);
        tv_value_phase_2 = (TextView)v.findViewById(R.id.tv_value_phase_2);
        tv_value_phase_3 = (TextView)v.findViewById(R.id.tv_value_phase_3);
        tv_value_phase_4 = (TextView)v.findViewById(R.id.tv_value_phase_4);
        tv_value_phase_5 = (TextView)v.findViewById(R.id.tv_value_phase_5);

        //關於--------------------------------------------------------------------------------------
        TextView tv_phase_1 = (TextView)v.findViewById(R.id.tv_subtitle_phase_1);

        TextView tv_phase_2 = (TextView)v.findViewById(R.id.tv_subtitle_phase_2);

        TextView tv_phase_3 = (TextView)v.findViewById(R.id.tv_subtitle_phase_3);

        TextView tv_phase_4 = (TextView)v.findViewById(R.id.tv_subtitle_phase_4);
        //關於--------------------------------------------------------------------------------------

        String merchantName = SharePreferencesUtility.getMemberUsername(mContext,SharedFunctions.mMemberUsername);
        String memberGradeName = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
        ImageView iv_merchant_Logo = (ImageView)v.findViewById(R.id.iv_merchant_Logo);
        TextView tvName = (TextView)v.findViewById(R.id.tv_name);
        TextView tvMemberGrade = (TextView)v.findViewById(R.id.tv_member_grade);
        ImageView ivHead = (ImageView)v.findViewById(R.id.iv_head);

        // A missing or empty stored value shows the "－－" placeholder instead of blank text, in
        // both the name view and the grade view.
        if(merchantName != null && !merchantName.equals(""))
        {
            tvName.setText(merchantName);
        }else
        {
            tvName.setText("－－");
        }

        if(memberGradeName != null && !memberGradeName.equals(""))
        {
            // The grade label is a string resource looked up by name through SwitchLanguage,
            // followed by a space and the stored grade name.
            tvMemberGrade.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_member_grade_title")) + " " + memberGradeName);
        }else
        {
            tvMemberGrade.setText("－－");
        }

        //換商家
        TextView merchant_1 = (TextView)v.findViewById(R.id.tv_merchant_1);
        TextView merchant_2 = (TextView)v.findViewById(R.id.tv_merchant_2);
        TextView merchant_3 = (TextView)v.findViewById(R.id.tv_merchant_3);
        TextView merchant_4 = (TextView)v.findViewById(R.id.tv_merchant_4);
        TextView merchant_5 = (TextView)v.findViewById(R.id.tv_merchant_5);
        TextView merchant_6 = (TextView)v.findViewById(R.id.tv_merchant_6);

        // Each merchant caption gets its resource id by name at runtime through SwitchLanguage,
        // not from a compile-time R.string constant.
        merchant_1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","merchant_1")));
        merchant_2.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","merchant_2")));
        merchant_3.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","merchant_3")));
        merchant_4.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","merchant_4")));
        merchant_5.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","merchant_5")));
        merchant_6.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","merchant_6")));

        //設置顯示商家圖
        int showMerchantIDIndex = SharePreferencesUtility.getShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex);
        // A stored index from 0 to 6 picks the matching small logo; any other value, such as 7 or
        // -1, falls back to logo 0 like index 0. MerchantOnClickListener stores 1 to 6 and
        // restarts the activity, so this switch is where a new choice becomes visible.
        switch (showMerchantIDIndex)
        {
            case 0:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_0);
                break;
            case 1:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_1);
                break;
            case 2:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_2);
                break;
            case 3:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_3);
                break;
            case 4:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_4);
                break;
            case 5:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_5);
                break;
            case 6:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_6);
                break;
            default:
                iv_merchant_Logo.setImageResource(R.drawable.iv_little_logo_0);
                break;
        }
        String memberProfileUrl = SharePreferencesUtility.getProfileUrl(mContext,SharedFunctions.mProfileUrl);
        // Glide loads the avatar only when a profile URL is stored; otherwise ivHead keeps the
        // image the layout gives it.
        if(memberProfileUrl != null && !memberProfileUrl.equals(""))
        {
            Glide.with(mContext).load(memberProfileUrl).into(ivHead);
        }


        homeNewsListView = (HomeNewsListView)v.findViewById(R.id.lv_home_news);

        //設定viewPager的大小
        DisplayMetrics dm = new DisplayMetrics();
        // Uses the activity's default display metrics, so the pager height follows the full screen
        // width rather than the fragment's width.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams viewPagerParams = viewPager.getLayoutParams();
        // Keeps a 3:2 width-to-height ratio: on a 1080-pixel-wide screen, 1080 ×
        // 0.6666666666666666 rounds to 720 pixels.
        viewPagerParams.height = (int)Math.round(dm.widthPixels * 0.6666666666666666);
        viewPager.setLayoutParams(viewPagerParams);

        ImageView iv_merchant_1 = (ImageView)v.findViewById(R.id.iv_merchant_1);
        // All six merchant images share MerchantOnClickListener, which stores the chosen index and
        // restarts the activity.
        iv_merchant_1.setOnClickListener(new MerchantOnClickListener());

        ImageView iv_merchant_2 = (ImageView)v.findViewById(R.id.iv_merchant_2);
        iv_merchant_2.setOnClickListener(new MerchantOnClickListener());

        ImageView iv_merchant_3 = (ImageView)v.findViewById(R.id.iv_merchant_3);
        iv_merchant_3.setOnClickListener(new MerchantOnClickListener());

        ImageView iv_merchant_4 = (ImageView)v.findViewById(R.id.iv_merchant_4);
        iv_merchant_4.setOnClickListener(new MerchantOnClickListener());

        ImageView iv_merchant_5 = (ImageView)v.findViewById(R.id.iv_merchant_5);
        iv_merchant_5.setOnClickListener(new MerchantOnClickListener());

        ImageView iv_merchant_6 = (ImageView)v.findViewById(R.id.iv_merchant_6);
        iv_merchant_6.setOnClickListener(new MerchantOnClickListener());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs after onCreateView, so the view fields are already set before the loaders below
        // post work that uses them.
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null)
        {
            mContext = this.getContext();
        }
        if(mActivity == null)
        {
            mActivity = this.getActivity();
        }

        // GlobalData holds header views shared with the host activity; the home page shows the
        // small logo there and hides the page-name text.
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        GlobalData.tv_page_name.setVisibility(View.GONE);
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_home));

        //登入時獲得的禮物
        if(MemberInfoData.loginGetPresent)
        {
            // MemberInfoData.loginGetPresent stays true until the dialog's button clears it, so
            // every onViewCreated before that press shows the present dialog again.
            showLoginPresent(mContext, MemberInfoData.loginGetPresentMap);
        }

        // Re-arms the flags before the loaders start, because each loader clears its flag when it
        // finishes and would otherwise skip its work the next time the view is created.
        isFragmentNotStop = true;
        isCheckBalanceNotStop = true;
        // Loading and auto-scroll start only when a connection is present; offline, a
        // non-cancelable dialog appears and its button pops the back stack through GlobalData.fm,
        // leaving this page.
        if(CheckUtils.checkInternetConnection(mContext))
        {
            loadingHomePagePicsAndGoodsButtonData();
            // Balances are requested only for a logged-in member; otherwise the tiles get
            // placeholders.
            if(SharePreferencesUtility.getLoginStatus(mContext, SharedFunctions.mLoginStatus))
            {
                loadBalanceInquiryData();
            }else
            {
                //未登入時顯示空值
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mContext == null)
                        {
                            return;
                        }
                        // onViewCreated already runs on the UI thread, so runOnUiThread runs this
                        // block at once, setting all five values to "－－" in white.
                        tv_value_phase_1.setText("－－");
                        tv_value_phase_1.setTextColor(getResources().getColor(R.color.color_white));
                        tv_value_phase_2.setText("－－");
                        tv_value_phase_2.setTextColor(getResources().getColor(R.color.color_white));
                        tv_value_phase_3.setText("－－");
                        tv_value_phase_3.setTextColor(getResources().getColor(R.color.color_white));
                        tv_value_phase_4.setText("－－");
                        tv_value_phase_4.setTextColor(getResources().getColor(R.color.color_white));
                        tv_value_phase_5.setText("－－");
                        tv_value_phase_5.setTextColor(getResources().getColor(R.color.color_white));
                    }
                });
            }
            super.onCreate(savedInstanceState);
            // Starts the auto-scroll loop; after the first delay, autoScrollRunnable keeps
            // reposting itself until onDestroy clears the handler.
            if(autoScrollHandler != null)
            {
                autoScrollHandler.postDelayed(autoScrollRunnable, AppData.app34);
            }
        }else
        {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        // Sends a visit-start event. A separate thread then sleeps five seconds and sends the
        // matching visit-end event only if mContext is still set, that is, if the fragment was not
        // destroyed meanwhile. Both event names are prefixed with a string StringParser derives
        // from the current merchant.
        GAUtils.sendGAEvent(mContext, StringParser.MerchantIndexToGAString(mContext) + "_visit_start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(5000L);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if(mContext != null)
                {
                    GAUtils.sendGAEvent(mContext, StringParser.MerchantIndexToGAString(mContext) + "_visit_end");
                }
            }
        }).start();
    }

    @Override
    public void onDestroy()
    {
        // Clears every reference the worker threads and posted runnables use; they test mContext,
        // and the pager loop tests autoScrollHandler, before doing anything, so callbacks arriving
        // after this return without touching views.
        super.onDestroy();
        mContext = null;
        mActivity = null;

        viewPager = null;
        adapter = null;
        webView = null;
        sv_home = null;
        homeNewsListView = null;
        tv_value_phase_1 = null;
        tv_value_phase_2 = null;
        tv_value_phase_3 = null;
        tv_value_phase_4 = null;
        tv_value_phase_5 = null;
        homeNewsItemArrayList = null;

        EcToken = null;
        ECLoginUrl = null;
        ECLoginResponseString = null;

        progressDialog = null;
        autoScrollHandler = null;
        autoScrollRunnable = null;
    }

    @Override
    public void onResume()
    {
        // Only re-arms the flags; the loaders are started from onViewCreated, so resuming without
        // a new view does not reload data.
        super.onResume();
        if(mContext == null)
        {
            mContext = this.getContext();
        }
        if(mActivity == null)
        {
            mActivity = this.getActivity();
        }

        isFragmentNotStop = true;
        isHomeNewsNotStop = true;
        isCheckBalanceNotStop = true;
        isGetPointNotStop = true;
    }

    @Override
    public void onStop()
    {
        // Clearing the flags makes a loader thread that starts after this point skip its work,
        // while threads already past their flag check run on. An open loading dialog is dismissed
        // and dropped so it does not stay over a stopped page.
        super.onStop();
        isFragmentNotStop = false;
        isHomeNewsNotStop = false;
        isCheckBalanceNotStop = false;
        isGetPointNotStop = false;

        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Walks the decimal string from the right and adds a comma before every digit whose count of
     * digits already appended is a non-zero multiple of 3, then reverses. For 1234567 the builder
     * holds "765,432,1", which reverses to "1,234,567"; 999 gets no comma because no fourth digit
     * follows.
     */
    private String formatMoney(Integer checkPoint)
    {
        String mCheckPoint = String.valueOf(checkPoint);
        StringBuilder builder = new StringBuilder();
        int length = 0;
        for (int i = mCheckPoint.length() - 1; i >= 0; i--)
        {
            if(length % 3 == 0 && length != mCheckPoint.length() && length != 0)
            {
                builder.append(",");
            }
            builder.append(mCheckPoint.charAt(i));
            length++;
        }
        mCheckPoint = builder.reverse().toString();
        return mCheckPoint;
    }

    /**
     * Runs on a new thread so that GetAppDataAsync.execute().get() blocks only that worker. It
     * fills the image pager, then the news list, each on the UI thread. The flag is checked once
     * at start and cleared at the end, so each call does its work once unless onViewCreated or
     * onResume re-arms it.
     */
    private void loadingHomePagePicsAndGoodsButtonData()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isFragmentNotStop)
                {
                    try
                    {
                        if(mContext == null)
                        {
                            return;
                        }

                        GetAppDataAsync getAppData = new GetAppDataAsync(mContext, false);
                        String result = getAppData.execute().get();
                        // Only the result "00" counts as success; anything else, including null,
                        // builds a pager from a single empty entry with no second list.
                        if(result != null && result.equals("00"))
                        {
                            ArrayList<String> app05 = null;
                            app05 = AppData.app05;

                            final ArrayList<String> positonList = new ArrayList<>();
                            final ArrayList<String> imageList = new ArrayList<>();

                            // No entries still gives a one-item position list, with an empty image
                            // list, so the pager is never built from two empty lists.
                            if(app05 == null || app05.size() <= 0)
                            {
                                if(mContext != null)
                                {
                                    positonList.add("");
                                }else
                                {
                                    return;
                                }
                            }else
                            {
                                int size = app05.size();
                                for (int i = 0 ; i < size; i++)
                                {
                                    // split always returns at least one element, so element[0]
                                    // always exists. The first field goes to positonList and the
                                    // second, or "" when there is none, to imageList, which keeps
                                    // both lists the same length and index-aligned: "a,b,c" gives
                                    // ("a", "b"), and "a" gives ("a", "").
                                    String[] element = app05.get(i).split(",");
                                    String mOne = element[ 0 ];

                                    String mTwo = "";

                                    if(element.length >= 2)
                                        mTwo = element[ 1 ];
                                    positonList.add(mOne);
                                    imageList.add(mTwo);
                                }
                            }

                            if(mActivity == null)
                            {
                                return;
                            }
                            // Adapter and pager must be set on the UI thread; mContext is checked
                            // again there because onDestroy may run between posting and execution.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if(mContext == null)
                                    {
                                        return;
                                    }
                                    adapter = new HomePagerAdapter(mContext, webView, sv_home,positonList,imageList);
                                    viewPager.setAdapter(adapter);
                                }
                            });
                        }else
                        {
                            final ArrayList<String> images = new ArrayList<>();
                            if(mContext != null)
                            {
                                images.add("");
                            }else
                            {
                                return;
                            }

                            if(mActivity == null)
                            {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mContext == null)
                                    {
                                        return;
                                    }
                                    adapter = new HomePagerAdapter(mContext, webView, sv_home,images,null);
                                    viewPager.setAdapter(adapter);
                                }
                            });
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    //設定最新消息---------------------------------------------------------------------
                    try
                    {
                        // News gets its own try, so a failure while building the pager does not
                        // stop it. A null mActivity throws here and is caught. setHomeNews reads
                        // AppData.app35 after the app data request above has completed.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if(mContext == null)
                                {
                                    return;
                                }

                                setHomeNews();
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    //設定最新消息---------------------------------------------------------------------

                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    /**
     * Reads AppData.app35, builds parallel title and URL lists, binds them to homeNewsListView,
     * then scrolls the page back to the top. It touches views, so it must run on the UI thread;
     * loadingHomePagePicsAndGoodsButtonData posts it there.
     */
    private void setHomeNews()
    {
        //AppData:首頁最新消息路徑年資料。格式:最新消息標題,網址,...以","區隔
        ArrayList<String> app35 = null;
        app35 = AppData.app35;
        if(app35 != null && app35.size() > 0)
        {
            if(homeNewsListView != null)
            {
                final ArrayList<String> newsTitle = new ArrayList<>();
                final ArrayList<String> newUrl = new ArrayList<>();

                for (int i = 0; i < app35.size(); i++)
                {
                    // Entry "A,B" gives title A and URL B, and entry "A" gives title A and URL "",
                    // so URL index i always matches title index i in the adapter and in
                    // MyOnItemOnClickListener.
                    String[] element = app35.get(i).split(",");
                    //最新消息標題
                    newsTitle.add(element[ 0 ]);
                    //最新消息網址
                    if(element.length >= 2)
                    {
                        newUrl.add(element[ 1 ]);
                    }else
                    {
                        newUrl.add("");
                    }
                }

                // This local adapter is separate from the pager adapter field of the same name.
                HomeNewsListAdapter adapter = new HomeNewsListAdapter(mContext, newsTitle);
                homeNewsListView.setAdapter(adapter);
                homeNewsListView.setOnItemClickListener(new MyOnItemOnClickListener(newUrl));
            }
        }

        if(sv_home != null)
        {
            sv_home.smoothScrollTo(0,0);
        }

    }

    /**
     * Runs the two balance requests one after the other on a new thread, blocking on each get(),
     * then fills the five value views from GlobalData on the UI thread. Both requests get the
     * stored card number and password. If either throws, the UI update is skipped and the tiles
     * keep their previous text.
     */
    private void loadBalanceInquiryData()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isCheckBalanceNotStop)
                {
                    try
                    {
                        if(mContext == null)
                        {
                            return;
                        }
                        String memberLoginPassword = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw );
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        CheckBalanceAmountAsync getCheckPointAmount = new CheckBalanceAmountAsync(mContext, memberCardNumber, memberLoginPassword, true, "");
                        ArrayList<String> checkPoint = (ArrayList<String>) getCheckPointAmount.execute().get();

                        CheckEWalletBalanceAsync checkEWalletBalance = new CheckEWalletBalanceAsync(mContext, memberCardNumber, memberLoginPassword, "");
                        checkEWalletBalance.execute().get();

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mContext == null)
                                {
                                    return;
                                }

                                // Tile order is 1 ewalletPoint, 2 coin, 3 checkPoint, 4
                                // totalDiscountCouponAndTicketsCount, 5 voucher, matching the
                                // pages MyOnClickListener opens for the same tiles.
                                tv_value_phase_1.setText(Integer.toString(GlobalData.ewalletPoint));
                                tv_value_phase_2.setText(Integer.toString(GlobalData.coin));
                                tv_value_phase_3.setText(Integer.toString(GlobalData.checkPoint));
                                tv_value_phase_4.setText(Integer.toString(GlobalData.totalDiscountCouponAndTicketsCount));
                                tv_value_phase_5.setText(Integer.toString(GlobalData.voucher));

                            }
                        });

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    isCheckBalanceNotStop = false;
                }
            }
        }).start();

    }

    //四個按鈕區
    public class MyOnClickListener implements View.OnClickListener
    {
        /**
         * Private constructor; instances are created only in onCreateView, one per tile.
         */
        private MyOnClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            //先判斷有無登入
            boolean isLogin = SharePreferencesUtility.getLoginStatus(mContext,SharedFunctions.mLoginStatus);
            //如果沒有，跳dialog提醒
            if(!isLogin)
            {

                // A logged-out member gets a non-cancelable reminder. The login button opens
                // MemberLoginActivity and finishes the current activity, so going back does not
                // return to this page; cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String dialogMessage= mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string", "not_login_cant_use"));
                String dialogTitle=mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_remind"));
                String buttonMessage=mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_cancel"));
                String loginMessage=mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_go_to_login"));
                builder.setTitle(dialogTitle)
                        .setCancelable(false)
                        .setMessage(dialogMessage)
                        .setPositiveButton(loginMessage, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                Intent intent = new Intent(mActivity, MemberLoginActivity.class);
                                mActivity.startActivity(intent);
                                mActivity.finish();
                            }
                        })
                        .setNegativeButton(buttonMessage, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                // Stops here so a logged-out member never reaches the page switch below.
                return;
            }

            //如果有，判斷點了哪個按鈕
            switch (v.getId())
            {
                case R.id.lo_phase_1:
                    //點能量塊
                    EWalletFragment eWalletFragment = new EWalletFragment();
                    changeFragment(eWalletFragment, null);
                    break;
                case R.id.lo_phase_2:
                    //點能量幣
                    EWalletCoinFragment eWalletCoinFragment = new EWalletCoinFragment();
                    changeFragment(eWalletCoinFragment, null);
                    break;
                case R.id.lo_phase_3:
                    //點成就點
                    CheckPointFragment checkPointFragment = new CheckPointFragment();
                    changeFragment(checkPointFragment,null);
                    break;
                // ViewControl's discount-coupon flag is always true when the chooser opens from
                // this tile, and this page alone is added with a tag string instead of through
                // changeFragment.
                case R.id.lo_phase_4:
                    //點優惠卷/卡
                    if(!ViewControl.getIsDiscountCoupon())
                    {
                        ViewControl.setIsDiscountCoupon(true);
                    }
                    DiscountAndTicketChooseFragment discountAndTicketChooseFragment = new DiscountAndTicketChooseFragment();
                    changeFragmentWithTag(discountAndTicketChooseFragment,null,"DiscountAndTicketChooseFragment");
                    break;
                case R.id.lo_phase_5:
                    //點禮券
                    EWalletVoucherFragment eWalletVoucherFragment = new EWalletVoucherFragment();
                    changeFragment(eWalletVoucherFragment, null);
                    break;

            }
        }
    }

    //WebView 內遇到 LINE 連結時改以 Intent 開啟
    public class WebViewClientForLine extends WebViewClient
    {
        private WebViewClientForLine()
        {
        }

        /**
         * Every URL is loaded into this same WebView. A URL containing the LINE host substring is
         * also parsed as an intent URI and passed to startActivity. Returning false lets the
         * WebView handle the navigation itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);

            if(url.contains("line.naver.jp"))
            {
                Intent intent = null;
                try
                {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With the browsable category added and component and selector cleared, the
                    // intent resolves only to activities that accept browsable links, not to a
                    // component named inside the URI.
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
            return false;
        }
    }

    public class MerchantOnClickListener implements View.OnClickListener {
        private MerchantOnClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            // Each image stores its merchant index, 1 to 6; an unmatched id stores nothing but
            // still restarts the activity.
            switch (v.getId())
            {
                case R.id.iv_merchant_1:
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 1);
                    break;
                case R.id.iv_merchant_2:
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 2);
                    break;
                case R.id.iv_merchant_3:
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 3);
                    break;
                case R.id.iv_merchant_4:
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 4);
                    break;
                case R.id.iv_merchant_5:
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 5);
                    break;
                case R.id.iv_merchant_6:
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 6);
                    break;
            }
            // Finishing and restarting with the same intent rebuilds the whole screen, so
            // onCreateView reads the new index and shows its logo.
            mActivity.finish();
            mActivity.startActivity(mActivity.getIntent());
        }
    }

    //最新消息的點選開連結
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {

        /**
         * URL list, index-aligned with the news titles built in setHomeNews.
         */
        public ArrayList<String> items;

        public MyOnItemOnClickListener(ArrayList<String> items)
        {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // position is the tapped row's index and is used directly on items, which holds one
            // URL per title row.
            String fullPathURL = items.get(position);
            //依照位置取得網址
            if(mContext == null)
            {
                return;
            }

            // Rows stored with an empty URL do nothing when tapped.
            if(fullPathURL == null || fullPathURL.equals(""))
            {
                return;
            }

            if(sv_home != null)
            {
                sv_home.smoothScrollTo(0,0);
            }

            //開啟
            GAUtils.sendGAEvent(mContext,StringParser.MerchantIndexToGAString(mContext) + "_visit");
            // This listener already runs on the UI thread, so runOnUiThread runs the block at
            // once, and the loading dialog exists before loadUrl is called. The dialog is created
            // only when none exists and the activity is not finishing.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(progressDialog == null && !((Activity)mContext).isFinishing())
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            });
            // The WebView is shown over the page, and the ScrollView is locked so touches do not
            // scroll the content behind it.
            webView.loadUrl(fullPathURL);
            webView.setVisibility(View.VISIBLE);

            setScrollViewEnableScrolling(sv_home,false);

            // loadUrl only starts the load, so the dialog is dismissed right after the request is
            // issued, not when the page finishes.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    //跳出登入獲得禮物的dialog
    private void showLoginPresent(final Context context, HashMap<String, String> hashMap)
    {
        // Shows the present dialog built from the map stored at login. Nothing appears for a null
        // or empty map, and the flags in MemberInfoData are cleared only by the dialog's button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog,null);
        builder.setView(view);
        //得出轉盤後的dialog
        final TextView tv_lucky_game_item_dialog_text1 = (TextView)view.findViewById(R.id.tv_lucky_game_item_dialog_text1);
        final TextView tv_lucky_game_item_dialog_text2 = (TextView)view.findViewById(R.id.tv_lucky_game_item_dialog_text2);
        final TextView tv_lucky_game_item_dialog_text3 = (TextView)view.findViewById(R.id.tv_lucky_game_item_dialog_text3);
        final TextView tv_lucky_game_item_dialog_position_bt = (TextView)view.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        if(hashMap != null && hashMap.size() > 0)
        {
            String description = "";
            // The map must hold a non-null "tag", since a switch on a null String throws
            // NullPointerException. T5573 is read separately and only adds the suffix below.
            String mTag = hashMap.get("tag");

            String mT5573 = hashMap.get("T5573");

            String firstText = "";

            switch (mTag)
            {
                // For T5532 the text is the T553206 value. If T553202 is present, it is passed
                // through StringParser.formatTheNumber and appended with the point unit, unless
                // the formatted result is "0".
                case "T5532":
                    description = hashMap.get("T553202");
                    firstText = hashMap.get("T553206");
                    if(description != null && !description.equals(""))
                    {
                        description = StringParser.formatTheNumber(description);
                        if(!description.equals("0"))
                            firstText = firstText + " " + description + " " + context.getResources().getString(R.string.text_point);
                    }
                    break;

                // T5538 works the same way, with T553814 as the text and T553805 as the amount,
                // appended with the currency unit; here formatTheNumber is called before the null
                // and empty checks.
                case "T5538":
                    description = hashMap.get("T553805");
                    firstText = hashMap.get("T553814");
                    description = StringParser.formatTheNumber(description);
                    if(description != null && !description.equals("") && !description.equals("0"))
                        firstText = firstText + " " + description + " " + context.getResources().getString(R.string.text_dollor);
                    break;
                // T5549 shows the T554913 value as is; any other tag leaves the text empty unless
                // one of the rules below sets it.
                case "T5549":
                    description = hashMap.get("T554913");
                    firstText = description;
                    break;
            }

            // An empty tag replaces the text with a fixed lucky-number line. Otherwise, a T5573
            // entry whose value is exactly "T5573" appends a fixed lucky-number suffix to the text
            // built above.
            if(mTag.equals(""))
            {
                firstText = "幸運號碼一組";
            }else if(mT5573 != null && !mT5573.equals("")
                    && mT5573.equals("T5573"))
            {
                firstText = firstText + "及幸運號碼一組";
            }

            tv_lucky_game_item_dialog_text1.setText("恭喜您，已獲得");
            tv_lucky_game_item_dialog_text2.setText(firstText);

            // Pressing the button clears loginGetPresent and its map, so the next onViewCreated
            // does not show the dialog again.
            tv_lucky_game_item_dialog_position_bt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    MemberInfoData.loginGetPresent = false;
                    MemberInfoData.loginGetPresentMap = null;
                }
            });
            dialog.show();
        }
    }

    /**
     * Sends a POST to ECLoginUrl with EcToken as a bearer token. Only on HTTP 200 does it store
     * the body, line breaks removed, in ECLoginResponseString; any other status or an exception
     * leaves that field unchanged. It runs through mutiThread, off the caller's thread.
     */
    private void LoginToEC()
    {
        URL url = null;
        HttpURLConnection conn = null;
        try
        {
            // A null or malformed ECLoginUrl makes the URL constructor throw, and the catch below
            // prints it.
            url = new URL(ECLoginUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + EcToken);
            conn.setRequestProperty("Cache-Control", "no-cache");
            if (conn.getResponseCode() == 200)
            {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuffer sb = new StringBuffer();
                String readLine = null;
                // readLine strips line terminators and lines are appended directly, so a body of
                // "ab\ncd" is stored as "abcd".
                while ((readLine = br.readLine()) != null)
                {
                    sb.append(readLine);
                }
                br.close();
                is.close();
                ECLoginResponseString = sb.toString();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // The finally block disconnects on every path, including after an exception.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens an EC page in the WebView with the member logged in. With no stored token it fetches
     * one and loads the URL. With a token it first probes ECLoginUrl through LoginToEC and fetches
     * a new token only if IsECPageExpired reports the response as expired. Every worker thread is
     * joined, so this method waits for the network calls. Each path ends with the dialog
     * dismissed, and non-empty URLs also show the WebView and lock the ScrollView.
     */
    private void OpenECUrlAndAutoLogin(String _ECLoginUrl)
    {
        ECLoginUrl = _ECLoginUrl;

        if(ECLoginUrl != null && !ECLoginUrl.equals(""))
        {
            //將Scrollview 位移至top
            if(sv_home != null)
            {
                sv_home.smoothScrollTo(0, 0);
            }

            //進度條
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null && !((Activity) mContext).isFinishing())
                    {
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                }
            });

            // Token stored in SharePreferencesUtility by an earlier fetch; null or empty means no
            // fetch has left one there.
            EcToken = SharePreferencesUtility.getEcToken(mContext, SharedFunctions.mEcToken);
            if(EcToken == null || EcToken.equals(""))
            {
                Thread getTokenThread = new Thread(EcGetTokenAsyncThread);
                getTokenThread.start();
                try
                {
                    // join waits for EcGetTokenAsyncThread; the token is then read again from
                    // preferences, because that thread returns nothing directly.
                    getTokenThread.join();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                EcToken = SharePreferencesUtility.getEcToken(mContext,SharedFunctions.mEcToken);

                // Without a token the page still loads, only without the Authorization and
                // Cache-Control headers.
                if(EcToken != null && !EcToken.equals(""))
                {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Authorization", "Bearer " + EcToken);
                    extraHeaders.put("Cache-Control", "no-cache");
                    webView.loadUrl(ECLoginUrl, extraHeaders);
                }else
                {
                    webView.loadUrl(ECLoginUrl);
                }
                webView.setVisibility(View.VISIBLE);
                setScrollViewEnableScrolling(sv_home,false);

                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Returning here skips the login probe below, since the token was fetched just
                // now.
                return;
            }

            // mutiThread runs LoginToEC with this token; joining it makes ECLoginResponseString
            // ready before the expiry check.
            EcToken = SharePreferencesUtility.getEcToken(mContext, SharedFunctions.mEcToken);

            Thread loginThread = new Thread(mutiThread);
            loginThread.start();

            try
            {
                loginThread.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // An expired response leads to the same fetch-and-load as the no-token path above;
            // otherwise the stored token is used as is.
            if(IsECPageExpired.IsECPageExpired(ECLoginResponseString))
            {
                Thread getTokenThread = new Thread(EcGetTokenAsyncThread);
                getTokenThread.start();
                try
                {
                    getTokenThread.join();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                EcToken = SharePreferencesUtility.getEcToken(mContext,SharedFunctions.mEcToken);

                if(EcToken != null && !EcToken.equals(""))
                {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Authorization", "Bearer " + EcToken);
                    extraHeaders.put("Cache-Control", "no-cache");
                    webView.loadUrl(ECLoginUrl,extraHeaders);
                }else
                {
                    webView.loadUrl(ECLoginUrl);
                }

            }else
            {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Authorization", "Bearer " + EcToken);
                extraHeaders.put("Cache-Control", "no-cache");
                webView.loadUrl(ECLoginUrl,extraHeaders);
            }

            //將Scrollview 位移至top
            sv_home.smoothScrollTo(0, 0);
            webView.setVisibility(View.VISIBLE);
            setScrollViewEnableScrolling(sv_home, false);
        }

        // Also reached when the URL was null or empty, so a dialog shown earlier never outlives
        // this call.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //ScrollView設置禁用擺勾
    private void setScrollViewEnableScrolling(final ScrollView scrollViewName, boolean isEnable)
    {
        // An OnTouchListener that returns true keeps the ScrollView's own onTouchEvent from being
        // called, so it cannot scroll; returning false lets events reach onTouchEvent as usual.
        // Each call replaces the earlier listener, so the latest call decides.
        if(isEnable)
        {
            scrollViewName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }else
        {
            scrollViewName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                //鎖屏
                    return true;
                }
            });

        }
    }
}
