/*
 * Runs the app's main screen: a five-button tab bar, a side ribbon menu, a sliding drawer with the
 * member's rotating QR code and a countdown, and a container that page fragments are swapped into.
 * onCreate registers broadcast receivers, then builds the fragment, views, side menu and timer in
 * a fixed order, because later steps read fields that earlier ones set. A DynamicCDTimer writes
 * the time left into MemberInfoData.dynamicMillis, the handler redraws it once a second, and the
 * codes are regenerated when a round ends. Back-key handling moves between fragments, and other
 * screens drive tab styling and timer resets through named broadcasts.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.SideMenuListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseImageTextButton;
import com.selnetix.chiefpos_trk.BaseView.RibbonMenuView;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.VersionParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.ListenerUtils.SideMenuOnItemClickListener;
import com.selnetix.chiefpos_trk.ListenerUtils.TabBarOnClickListener;
import com.selnetix.chiefpos_trk.PageFragmentCashCoupon.CashCouponFragment;
import com.selnetix.chiefpos_trk.PageFragmentCheckPoint.CheckPointFragment;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.selnetix.chiefpos_trk.PageFragmentNews.NewsFragment;
import com.selnetix.chiefpos_trk.PageFragmentScanActivityWebView.ScanActivityWebViewFragment;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.TabFragment.EDMDetailFragment;
import com.selnetix.chiefpos_trk.TabFragment.EDMFragment;
import com.selnetix.chiefpos_trk.TabFragment.EDMZoomImageFragment;
import com.selnetix.chiefpos_trk.TabFragment.HomeFragment;
import com.selnetix.chiefpos_trk.TabFragment.MemberBarcodeFragment;
import com.selnetix.chiefpos_trk.ViewControlAsync.BuildBarcodeAsync;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity {
    /**
     * Only one of these two drawer layouts is visible at a time. onResume checks connectivity on
     * every resume and swaps them, changing a visibility only when it differs from the wanted one.
     */
    public LinearLayout ll_with_network, ll_no_network;
    /**
     * Looked up in findViews, styled by resetTabbarStatus and the CHANGE_THE_TAB_BAR_BG_COLOR
     * receiver, and all wired to one shared TabBarOnClickListener. They are null before findViews
     * runs and after onDestroy, so code that styles them must run inside that window.
     */
    public BaseImageTextButton bt_tab_1, bt_tab_2, bt_tab_3, bt_tab_4, bt_tab_5;
    /**
     * Frame around the fifth tab. findViews makes it visible only when the stored merchant index
     * is 5; for any other index it keeps the visibility the layout gives it.
     */
    public LinearLayout ll_tab_5;
    /**
     * Drawer views for the current dynamic card number, its QR bitmap and the time left. Handler
     * messages 1 and 3 and the drawer-open listener fill them from MemberInfoData.
     */
    public ImageView iv_qrcode;
    public TextView tv_qrcode, tv_timer;
    /**
     * Static, so code without an activity reference can reach the ribbon menu. findViews also
     * copies it into ViewControl.rbmView, and onDestroy sets this static field back to null.
     */
    public static RibbonMenuView rbmView;
    /**
     * Created only when the callback in initCDTimer runs. Until then, and after onDestroy sets it
     * to null, CDTimeRunning returns without starting anything.
     */
    public DynamicCDTimer countDownTimer;
    /**
     * Tells CDTimeRunning whether to start the timer or to cancel and restart it. onFinish clears
     * it so that its follow-up call takes the plain start branch.
     */
    public boolean timerRunning = false;
    /* 在 gcm 執行緒上取得 token */
    public Runnable gcmRunnable = new Runnable() {

        // Posted to gcmHThreadHandler so the Firebase token lookup in setGCM runs off the main
        // thread. getRegIdReceiver removes it if it is still pending when a registration id
        // arrives.
        @Override
        public void run() {
            setGCM();
        }
    };
    /**
     * Thread name for the HandlerThread that onCreate starts only when no token is stored yet.
     */
    public static final String GCM_HTHREAD_NAME = "Gcm_HThread_Name";
    /**
     * Both stay null unless onCreate started the token thread. getRegIdReceiver quits the thread,
     * and onDestroy drops both references.
     */
    public HandlerThread gcmHThread;
    public Handler gcmHThreadHandler;
    /**
     * Puts the news tab (tab 3) into its light form. For every stored merchant index it gets a
     * white background, black text and the light news icon, with AppData.app36 as the second
     * setIcon argument.
     */
    public BroadcastReceiver setNewsTabBarRedPoint = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception, such as bt_tab_3 being null after onDestroy, is swallowed, so the
            // broadcast then has no visible effect.
            try {
                if (SharePreferencesUtility.getShowMerchantIDIndex(
                        MainActivity.this, SharedFunctions.mShowMerchantIDIndex) != 3) {
                    bt_tab_3.setBackground(getResources().getDrawable(R.color.color_white));
                    bt_tab_3.setTextColor(getResources().getColor(R.color.color_black));
                    bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, AppData.app36);
                } else {
                    bt_tab_3.setBackground(getResources().getDrawable(R.color.color_white));
                    bt_tab_3.setTextColor(getResources().getColor(R.color.color_black));
                    bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, AppData.app36);
                }

            } catch (Exception e) {
            }
        }
    };
    // 查看是否重新計時的receiver
    public BroadcastReceiver resetTimerReceiver = new BroadcastReceiver() {

        // Turns a RESET_TIMER_BS broadcast into handler message 4, which runs BuildBarcodeAsync
        // with false. The null check means nothing is sent while the handler field is unset.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (handler != null)
                handler.sendEmptyMessage(4);
        }
    };
    /**
     * Highlights one tab after clearing all of them. The sender puts the tab's view id in
     * CHANGE_BG_COLOR_EXTRA_KEY. A missing extra gives 0, which matches no tab id, so every tab
     * keeps the unselected style from resetTabbarStatus; onBackPressed relies on this by sending
     * the broadcast with no extra.
     */
    public BroadcastReceiver changeTabBarBGColor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Must come first. It returns all five tabs to the unselected style, so the tab
            // selected before does not stay black next to the new one.
            resetTabbarStatus();
            int id = intent.getIntExtra("CHANGE_BG_COLOR_EXTRA_KEY", 0);
            // The outer switch picks the icon family from the stored merchant index and the inner
            // switch picks the tab. Every index gives the chosen tab a black background and white
            // text. Example: index 5 with id R.id.bt_tab_4 gives tab 4 the ic_tabbar_1_reservation
            // icon, while index 2 with the same id gives ic_tabbar_0_counter_info.
            switch (SharePreferencesUtility.getShowMerchantIDIndex(MainActivity.this,
                    SharedFunctions.mShowMerchantIDIndex)) {
                case 0:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
                case 1:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
                case 2:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
                case 3:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
                case 4:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
                // Index 5 is the only case with the _1_ icon family, where tabs 4 and 5 use the
                // reservation and shop icons. This matches the white unselected style that
                // resetTabbarStatus gives this index.
                case 5:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_1_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_1_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_1_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_1_reservation, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_1_shop, 0);
                            break;
                    }
                    break;
                case 6:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
                // Indices outside 0 to 6 fall back to the same _0_ styling as cases 0 to 4 and 6.
                default:
                    switch (id) {
                        case R.id.bt_tab_1:
                            bt_tab_1.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home, 0);
                            break;
                        case R.id.bt_tab_2:
                            bt_tab_2.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member, 0);
                            break;
                        case R.id.bt_tab_3:
                            bt_tab_3.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news, 0);
                            break;
                        case R.id.bt_tab_4:
                            bt_tab_4.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info, 0);
                            break;
                        case R.id.bt_tab_5:
                            bt_tab_5.setBackground(getResources().getDrawable(R.color.color_black));
                            bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                            bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm, 0);
                            break;
                    }
                    break;
            }
        }
    };
    // 條碼產生完成後重新計時的receiver
    public BroadcastReceiver buildBarcodeComplete = new BroadcastReceiver() {
        // Handles FINISH_BUILD_BARCODE_TASK_BS. A true FinishBuildBarcodeTask extra sends message
        // 3, which restarts the countdown and redraws the drawer's code. False or a missing extra
        // sends message 5, which restarts the countdown and sends GET_RETURN_RESET_TIMER_BS.
        @Override
        public void onReceive(Context mContext, Intent mItnent) {
            if (mItnent.getBooleanExtra("FinishBuildBarcodeTask", false))
                handler.sendEmptyMessage(3);
            else
                handler.sendEmptyMessage(5);
        }
    };
    /**
     * Main-thread handler that drives the drawer. Message 1 is a one-second display tick that
     * posts itself again. Messages 2 and 4 start BuildBarcodeAsync with true and false. Messages 3
     * and 5 restart the countdown after a build. Codes outside 1 to 5 do nothing.
     */
    public Handler handler = new Handler() {
        // Holds the latest ordinary tick from the else branch of message 1, so that messages 3 and
        // 5 can remove it before starting a new tick. The delayed runnables of the last-second
        // branch are posted without being stored here.
        private Runnable runnable;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reads the time left that DynamicCDTimer.onTick last wrote, not the timer
                    // itself. It also equals the full AppData.app01 right after onFinish or
                    // initCDTimer resets it.
                    long mMill = MemberInfoData.dynamicMillis;
                    // Splits the milliseconds into whole minutes and leftover seconds. Example:
                    // 125000 ms gives toMinutes 2 and toSeconds 125, so the seconds are 125 - 120
                    // = 5 and the text is "02 分 05 秒". 1500 ms gives "00 分 01 秒".
                    String hms = String.format("%02d 分 %02d 秒",
                            TimeUnit.MILLISECONDS.toMinutes(mMill),
                            TimeUnit.MILLISECONDS.toSeconds(mMill)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMill))
                    );
                    // Last-second branch, taken when the text contains both "00 分" and "01 秒",
                    // e.g. 1500 ms. It shows that value, shows "00 分 00 秒" one second later, and
                    // after one more second redraws the card number and QR bitmap from
                    // MemberInfoData and sends message 1 again.
                    if (hms.contains("01 秒") && hms.contains("00 分")) {
                        // 判斷畫面是否暫停(非做不可)
                        if (tv_timer == null)
                            return;
                        tv_timer.setText(hms);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                tv_timer.setText("00 分 00 秒");
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
                                        iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
                                        sendEmptyMessage(1);
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    } else {
                        // 判斷畫面是否暫停(非做不可)
                        if (tv_timer == null)
                            return;
                        tv_timer.setText(hms);
                        // Ordinary tick: show the value and ask for message 1 again in 1000 ms.
                        // The display therefore samples dynamicMillis once a second on its own
                        // schedule, not on each onTick.
                        runnable = new Runnable() {

                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                    break;
                case 2:
                    // Sent when the drawer opens. Nothing is built while
                    // MemberInfoData.dynamicCardNumber is null or empty; otherwise
                    // BuildBarcodeAsync runs with true. An exception is printed and the message
                    // ends.
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(MainActivity.this,
                            SharedFunctions.mMemberCardNumber);
                    int memberCardLength = 0;
                    try {
                        if (memberCardNumber != null && !memberCardNumber.equals(""))
                            memberCardLength = memberCardNumber.length();
                        if (MemberInfoData.dynamicCardNumber == null
                                || MemberInfoData.dynamicCardNumber.equals(""))
                            return;
                        new BuildBarcodeAsync(MainActivity.this, true).execute();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                // Restart after a build. CDTimeRunning begins a full-length round, the stored
                // pending tick is removed so that only the new message 1 drives the display, and
                // the drawer shows the current card number and QR bitmap.
                case 3:
                    CDTimeRunning();
                    handler.removeCallbacks(runnable);
                    sendEmptyMessage(1);
                    tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
                    iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
                    break;
                // Same as message 2, except that BuildBarcodeAsync gets false. This message comes
                // from the RESET_TIMER_BS receiver.
                case 4:
                    String memberCardNumber2 = SharePreferencesUtility.getMemberCardNumber(MainActivity.this,
                            SharedFunctions.mMemberCardNumber);
                    int memberCardLength2 = 0;
                    try {
                        if (memberCardNumber2 != null && !memberCardNumber2.equals(""))
                            memberCardLength2 = memberCardNumber2.length();
                        if (MemberInfoData.dynamicCardNumber == null
                                || MemberInfoData.dynamicCardNumber.equals(""))
                            return;
                        new BuildBarcodeAsync(MainActivity.this, false).execute();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                // Restarts the countdown and the tick as message 3 does but leaves the drawer
                // views as they are, then sends GET_RETURN_RESET_TIMER_BS as a reply broadcast.
                case 5:
                    CDTimeRunning();
                    handler.removeCallbacks(runnable);
                    sendEmptyMessage(1);
                    Intent intent2 = new Intent();
                    intent2.setAction("GET_RETURN_RESET_TIMER_BS");
                    sendBroadcast(intent2);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Registered in onCreate only when no token is stored. It saves the regId extra, so the intent
     * must carry extras or getExtras() returns null. It then removes any gcmRunnable still
     * pending, quits the HandlerThread's looper, and unregisters itself, so it handles at most one
     * broadcast.
     */
    public BroadcastReceiver getRegIdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            String mRegId = mIntent.getExtras().getString("regId");
            SharePreferencesUtility.setGcmRegisterid(mContext,
                    SharedFunctions.mGcmRegisterid, mRegId);
            if (gcmHThreadHandler != null) {
                gcmHThreadHandler.removeCallbacks(gcmRunnable);
            }
            if (gcmHThread != null) {
                gcmHThread.quit();
            }
            if (getRegIdReceiver != null) {
                unregisterReceiver(getRegIdReceiver);
            }
        }
    };
    // 收到底層錯誤的broadcast時呼叫的receiver
    public BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {

        // Shows a blocking error dialog for API_RESPONSE_CODE_FAILED broadcasts. A response code
        // of "00" is ignored. Any other code goes to ErrorData.buildErrorMsg together with the
        // server message, or with "" when that extra is missing or empty. The ApiResponseCode
        // extra is required, because equals is called on it directly.
        @Override
        public void onReceive(final Context context, Intent intent) {
            // getStringExtra裡面的變數是傳進來的錯誤代碼
            String errorCode = intent.getStringExtra("ApiResponseCode");
            if (!errorCode.equals("00")) {
                // 取得後台傳回的錯誤訊息
                String msg = intent.getStringExtra("ApiResponseErrorMsg");
                final String errorMsg = ErrorData.buildErrorMsg(errorCode, msg == null || msg.equals("") ? "" : msg);
                Dialog mDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The OK button pops one entry from GlobalData.fm and then
                                        // leaves this activity. The test looks for "14" anywhere
                                        // in the built message text, not in errorCode. On a match,
                                        // member data is cleared, the first-time flag is set back
                                        // to true and AppCertificationActivity opens; otherwise
                                        // FlashPictureActivity opens.
                                        GlobalData.fm.popBackStack();
                                        if (errorMsg.contains("14")) {
                                            MemberInfoData.clearData(context);
                                            SharePreferencesUtility.setGetInFirstTime(context,
                                                    SharedFunctions.mGetInFirstTime, true);
                                            Intent mIntent = new Intent();
                                            mIntent.setClass(context, AppCertificationActivity.class);
                                            context.startActivity(mIntent);
                                            finish();
                                        } else {
                                            Intent mIntent = new Intent();
                                            mIntent.setClass(context, FlashPictureActivity.class);
                                            context.startActivity(mIntent);
                                            finish();
                                        }
                                    }
                                }).create();
                // The dialog is shown only while the receiving context, cast to Activity, is not
                // finishing, because showing a dialog on a finishing activity's window can fail.
                if (!((Activity) context).isFinishing() && !mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        }
    };

    /**
     * Countdown whose results are all side effects. onTick stores the time left for the handler's
     * display tick, and onFinish regenerates the codes and starts the next round at once, so after
     * the first start it repeats round after round.
     */
    public class DynamicCDTimer extends CountDownTimer {
        public DynamicCDTimer(long mMilliSecond, long mInterval) {
            super(mMilliSecond, mInterval);
        }

        @Override
        public void onFinish() {
            // When a round ends, the QR and barcode bitmaps are rebuilt from
            // MemberInfoData.dynamicCardNumber and dynamicMillis goes back to the full
            // AppData.app01, so the display jumps to the full time even before the next round's
            // first tick. A failure is printed, and the restart below still happens.
            try {
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);
                MemberInfoData.QRCode = BarcodeUtils.buildQRcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
                MemberInfoData.barcode = BarcodeUtils.buildBarcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
                MemberInfoData.dynamicMillis = AppData.app01;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Clearing the flag first makes CDTimeRunning take its start branch. That branch sets
            // the flag again and starts the next round with the same duration and interval.
            timerRunning = false;
            CDTimeRunning();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Called about once per interval, which initCDTimer sets to 1000 ms. The handler's
            // message 1 reads this value.
            MemberInfoData.dynamicMillis = millisUntilFinished;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These four receivers stay registered for the activity's whole life and are unregistered
        // in onDestroy. The tab-color, timer-reset, barcode-finished and API-failure broadcasts
        // they listen for are how other components drive this activity.
        BroadcastMSG.registerAppReceiver(this, resetTimerReceiver, new IntentFilter(
                "RESET_TIMER_BS"));
        BroadcastMSG.registerAppReceiver(this, changeTabBarBGColor, new IntentFilter(
                "CHANGE_THE_TAB_BAR_BG_COLOR"));
        BroadcastMSG.registerAppReceiver(this, buildBarcodeComplete, new IntentFilter(
                "FINISH_BUILD_BARCODE_TASK_BS"));
        BroadcastMSG.registerAppReceiver(this, getErrorCodeReturn, new IntentFilter(
                "API_RESPONSE_CODE_FAILED"));

        // onCreate already runs on the UI thread, so runOnUiThread executes this block at once.
        // The order matters: findViews sets GlobalData.fm, rbmView and tv_timer, which sideMenu
        // passes to its listener and initCDTimer's callback checks. initFragmentView uses its own
        // FragmentManager, so it can run first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runInitFragmentView(MainActivity.this);
                runFindViews(MainActivity.this);
                runSideMenu(MainActivity.this);
                runInitCDTimer(MainActivity.this);
            }
        });

        // Token setup runs only when the stored registration id is null or empty. The receiver is
        // registered before work is posted to the new HandlerThread. setGCM then runs once on that
        // thread through gcmRunnable and once directly here on the main thread.
        String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(MainActivity.this,
                SharedFunctions.mGcmRegisterid);
        // 若尚未取得gcm id, 註冊receiver並啟動gcm執行緒
        if (gcmRegisterid == null || gcmRegisterid.equals("")) {
            BroadcastMSG.registerAppReceiver(this, getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"));
            gcmHThread = new HandlerThread(GCM_HTHREAD_NAME);
            gcmHThread.start();
            gcmHThreadHandler = new Handler(gcmHThread.getLooper());
            gcmHThreadHandler.post(gcmRunnable);
            setGCM();
        }

        Intent intent = getIntent();
        // A launch with ScanActivity == 1 opens ScanActivityWebViewFragment with the URL from
        // ScanActivityURL. The flag is set back to 0 on the activity's intent, so later reads of
        // getIntent() in this instance do not open the page again.
        if (intent.getIntExtra("ScanActivity", 0) == 1) {
            String URL = intent.getStringExtra("ScanActivityURL");
            Bundle bundle = new Bundle();
            bundle.putString("ScanActivityURL", URL);
            intent.putExtra("ScanActivity", 0);
            setIntent(intent);
            changeFragment(new ScanActivityWebViewFragment(), bundle);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles an intent delivered to the already-running activity. A non-empty GcmIntentExtras
        // extra or the ViewControl open-news flag switches to NewsFragment. The flag is cleared
        // first so the next intent is judged on its own, and the tab bar is reset before and after
        // the switch so no tab stays highlighted.
        super.onNewIntent(intent);
        Intent mIntent = intent;
        if (mIntent != null) {
            String data = mIntent.getStringExtra("GcmIntentExtras");
            if ((data != null && !data.equals("")) || ViewControl.isOpenNewsFromMainActivity()) {
                ViewControl.setOpenNewsFromMainActivity(false);
                resetTabbarStatus();
                changeFragment(new NewsFragment(), null);
                resetTabbarStatus();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the four receivers from onCreate and drops view and thread references. With
        // tv_timer null, message-1 ticks and initCDTimer's callback return early. With
        // countDownTimer null, CDTimeRunning returns without acting.
        super.onDestroy();
        if (changeTabBarBGColor != null)
            unregisterReceiver(changeTabBarBGColor);
        if (resetTimerReceiver != null)
            unregisterReceiver(resetTimerReceiver);
        if (buildBarcodeComplete != null)
            unregisterReceiver(buildBarcodeComplete);
        if (getErrorCodeReturn != null)
            unregisterReceiver(getErrorCodeReturn);
        bt_tab_1 = null;
        bt_tab_2 = null;
        bt_tab_3 = null;
        bt_tab_4 = null;
        bt_tab_5 = null;
        ll_tab_5 = null;
        rbmView = null;
        tv_qrcode = null;
        iv_qrcode = null;
        countDownTimer = null;
        tv_timer = null;
        ll_with_network = null;
        ll_no_network = null;
        gcmHThreadHandler = null;
        gcmHThread = null;
    }

    @Override
    public void onPause() {
        // ViewControl records whether this activity is in the foreground; onResume sets the flag
        // back to true.
        super.onPause();
        ViewControl.setIsMainActivityVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewControl.setIsMainActivityVisible(true);

        // Checked on every resume, not only at creation, so coming back after connectivity has
        // changed shows the matching drawer layout.
        if (!CheckUtils.checkInternetConnection(MainActivity.this)) {
            if (ll_no_network.getVisibility() != View.VISIBLE)
                ll_no_network.setVisibility(View.VISIBLE);
            if (ll_with_network.getVisibility() != View.GONE)
                ll_with_network.setVisibility(View.GONE);
        } else {
            if (ll_with_network.getVisibility() != View.VISIBLE)
                ll_with_network.setVisibility(View.VISIBLE);
            if (ll_no_network.getVisibility() != View.GONE)
                ll_no_network.setVisibility(View.GONE);
        }

        // The QR and barcode bitmaps are rebuilt on each resume from
        // MemberInfoData.dynamicCardNumber, whatever the countdown's state. A failure is printed,
        // and any bitmap not yet rebuilt keeps its old value.
        try {
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);
            MemberInfoData.QRCode = BarcodeUtils.buildQRcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
            MemberInfoData.barcode = BarcodeUtils.buildBarcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 攔截返回鍵, 放開時若側選單開啟則將其關閉, 否則交給 onBackPressed 處理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back event, down and up, is consumed by returning true, so the default key
        // dispatch never sees it. Acting only on ACTION_UP makes each press trigger the action
        // once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (rbmView != null && rbmView.isMenuShowing())
                    rbmView.hideMenu();
                else
                    onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Decides back navigation from which fragment is visible and how deep the back stack is.
        // The four tagged fragments are looked up in GlobalData.fm, and one that is not found
        // counts as not visible.
        CheckPointFragment checkPointFragment = (CheckPointFragment) GlobalData.fm.findFragmentByTag("CheckPointFragment");
        CashCouponFragment cashCouponFragment = (CashCouponFragment) GlobalData.fm.findFragmentByTag("CashCouponFragment");
        DiscountCouponFragment discountCouponFragment = (DiscountCouponFragment) GlobalData.fm.findFragmentByTag("DiscountCouponFragment");
        DiscountCouponMoreFragment discountCouponMoreFragment = (DiscountCouponMoreFragment) GlobalData.fm.findFragmentByTag("DiscountCouponMoreFragment");
        Boolean isCheckPointFragment = checkPointFragment != null ? checkPointFragment.isVisible() : false;
        Boolean isCashCouponFragment = cashCouponFragment != null ? cashCouponFragment.isVisible() : false;
        Boolean isDiscountCouponFragment = discountCouponFragment != null ? discountCouponFragment.isVisible() : false;
        Boolean isDiscountCouponMoreFragment = discountCouponMoreFragment != null ? discountCouponMoreFragment.isVisible() : false;
        // Sent without CHANGE_BG_COLOR_EXTRA_KEY, so the receiver's id defaults to 0 and every tab
        // is left unselected, whichever branch follows.
        Intent intent = new Intent();
        intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
        sendBroadcast(intent);
        // The resource ids come from SwitchLanguage.SwitchLanguage by type "string" and resource
        // name. They are resolved before branching so both confirmation dialogs below can use
        // them.
        String warning = getResources().getString(SwitchLanguage.SwitchLanguage(this, "string", "text_warning"));
        String sure = getResources().getString(SwitchLanguage.SwitchLanguage(this, "string", "text_sure"));
        String cancel = getResources().getString(SwitchLanguage.SwitchLanguage(this, "string", "text_cancel"));
        String alert_dialog_on_back_pressed_msg = getResources().getString(SwitchLanguage.SwitchLanguage(this, "string", "alert_dialog_on_back_pressed_msg"));
        // With an empty back stack, a visible check-point or coupon page goes to
        // MemberBarcodeFragment instead of leaving, and any other page asks whether to exit. A
        // non-empty back stack falls to the final else, whatever fragment is visible.
        if ((isCheckPointFragment || isCashCouponFragment || isDiscountCouponFragment || isDiscountCouponMoreFragment) && GlobalData.fm.getBackStackEntryCount() == 0) {
            changeFragment(new MemberBarcodeFragment(), null);
        } else if (!isCheckPointFragment && !isCashCouponFragment && !isDiscountCouponFragment && !isDiscountCouponMoreFragment && GlobalData.fm.getBackStackEntryCount() == 0) {
            Dialog mDialog = new AlertDialog.Builder(this)
                    .setTitle(warning)
                    .setMessage(alert_dialog_on_back_pressed_msg)
                    .setPositiveButton(sure,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Confirming sends the task behind the home screen and then
                                    // ends the process with System.exit(0). The EDM dialog below
                                    // only finishes this activity.
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    System.exit(0);
                                }
                            })
                    .setNegativeButton(cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } else {
            // Checked from top to bottom; the first match wins. The EDM branches read static
            // isVisibleToUser flags on the fragment classes. changeFragment adds each replacement
            // to the back stack, so these branches push a new entry; the news and coupon branches
            // pop one first, and only the last branch relies on the default pop.
            if (EDMZoomImageFragment.isVisibleToUser) {
                // 如果看的是EDM圖片頁面再點選上一頁 則回到EDMDetailFragment
                Bundle bundle = new Bundle();
                bundle.putSerializable("EdmItemBundle", EDMZoomImageFragment.edmInfoItem);
                changeFragment(new EDMDetailFragment(), bundle);
            } else if (EDMDetailFragment.isVisibleToUser) {
                // 如果看的是EDM細部資訊頁面再點選上一頁 則回到EDMFragment
                changeFragment(new EDMFragment(), null);
            } else if (EDMFragment.isVisibleToUser) {
                // 如果看的是EDM頁面再點選上一頁 則開啟整個Dialog詢問是否退出
                Dialog mDialog = new AlertDialog.Builder(this)
                        .setTitle(warning)
                        .setMessage(alert_dialog_on_back_pressed_msg)
                        .setPositiveButton(sure,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                })
                        .setNegativeButton(cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            } else if (ViewControl.isInNewsDetail) {
                // 如果看的是最新消息細部資訊則回到最新消息
                ViewControl.popBackFragment(0);
                changeFragment(new NewsFragment(), null);
            } else if (isDiscountCouponMoreFragment) {
                // The ViewControl coupon flags are set before the fragment is added, so they are
                // already in place when DiscountCouponFragment starts.
                ViewControl.popBackFragment(0);
                ViewControl.setIsDiscountCoupon(true);
                ViewControl.setIsFreeDiscountCoupon(false);
                changeFragment(new DiscountCouponFragment(), null);
            } else if (ViewControl.isScanActivityWebview) {
                // The scan-webview flag is cleared before going to HomeFragment, so this branch
                // does not catch the next back press again.
                ViewControl.isScanActivityWebview = false;
                changeFragment(new HomeFragment(), null);
            } else {
                // Default handling pops the top back-stack entry; the stack is not empty on this
                // path.
                super.onBackPressed();
            }
        }
    }

    /* 按下返回鍵時, 若側選單開啟則將其關閉 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key: an open ribbon menu is hidden after a 50 ms delay and the key is
        // consumed; a closed menu passes the key to the default handler; a null rbmView consumes
        // the key and does nothing. Other keys go straight to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rbmView != null) {
                if (rbmView.isMenuShowing()) {
                    // A new Handler on the calling thread's looper. It shadows the activity's
                    // handler field, so the delayed hide does not go through the drawer's message
                    // switch.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rbmView.hideMenu();
                        }
                    }, 50L);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * These static helpers let code that holds a MainActivity reach its private setup methods and
     * public fields. Each forwards to the given instance, so the ordering rules of onCreate still
     * apply to callers, e.g. findViews before sideMenu or initCDTimer.
     */
    public static void runInitFragmentView(MainActivity act) {
        act.initFragmentView();
    }

    public static void runFindViews(MainActivity act) {
        act.findViews();
    }

    public static BaseImageTextButton getBtTab1(MainActivity act) {
        return act.bt_tab_1;
    }

    public static BaseImageTextButton getBtTab2(MainActivity act) {
        return act.bt_tab_2;
    }

    public static BaseImageTextButton getBtTab3(MainActivity act) {
        return act.bt_tab_3;
    }

    public static BaseImageTextButton getBtTab4(MainActivity act) {
        return act.bt_tab_4;
    }

    public static BaseImageTextButton getBtTab5(MainActivity act) {
        return act.bt_tab_5;
    }

    /**
     * Returns null unless onCreate started the token thread, and null again after onDestroy;
     * getGcmHThread behaves the same way.
     */
    public static Handler getGcmHThreadHandler(MainActivity act) {
        return act.gcmHThreadHandler;
    }

    public static Runnable getGcmRunnable(MainActivity act) {
        return act.gcmRunnable;
    }

    public static HandlerThread getGcmHThread(MainActivity act) {
        return act.gcmHThread;
    }

    /**
     * The returned receiver is registered only when onCreate found no stored token, and it
     * unregisters itself after its first broadcast.
     */
    public static BroadcastReceiver getRegIdReceiverOf(MainActivity act) {
        return act.getRegIdReceiver;
    }

    public static void runSideMenu(MainActivity act) {
        act.sideMenu();
    }

    public static void runInitCDTimer(MainActivity act) {
        act.initCDTimer();
    }

    /**
     * Callers can send the message codes the handler switches on (1 to 5) to drive the drawer from
     * outside this class.
     */
    public static Handler getHandler(MainActivity act) {
        return act.handler;
    }

    /**
     * These view getters return null before findViews runs and after onDestroy.
     */
    public static TextView getTvTimer(MainActivity act) {
        return act.tv_timer;
    }

    public static TextView getTvQrcode(MainActivity act) {
        return act.tv_qrcode;
    }

    public static ImageView getIvQrcode(MainActivity act) {
        return act.iv_qrcode;
    }

    /**
     * Runs the token lookup on the caller's thread, whereas onCreate posts it to the token
     * HandlerThread.
     */
    public static void runSetGCM(MainActivity act) {
        act.setGCM();
    }

    /**
     * Exposes the unselected-style reset. The tab buttons must already be set by findViews,
     * because it styles all five.
     */
    public static void runResetTabbarStatus(MainActivity act) {
        act.resetTabbarStatus();
    }

    /**
     * initial all views on screen
     */
    private void findViews() {
        // 設定title bar 上的名稱
        GlobalData.tv_page_name = (TextView) findViewById(R.id.tv_title_page_name);
        // Title views are stored in GlobalData. The title starts with the home page name and the
        // small logo visible, and the string override is cleared.
        GlobalData.iv_ic_little_logo = (ImageView) findViewById(R.id.iv_ic_little_logo);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        ViewControl.setPageName_id(this, R.string.page_home);
        ViewControl.setPageName_string("");
        // 抽屜把手
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_main_drawer_handle);

        ll_with_network = (LinearLayout) findViewById(R.id.ll_main_drawer_with_network);
        ll_no_network = (LinearLayout) findViewById(R.id.ll_main_drawer_no_network);

        bt_tab_1 = (BaseImageTextButton) findViewById(R.id.bt_tab_1);
        bt_tab_2 = (BaseImageTextButton) findViewById(R.id.bt_tab_2);
        bt_tab_3 = (BaseImageTextButton) findViewById(R.id.bt_tab_3);
        bt_tab_4 = (BaseImageTextButton) findViewById(R.id.bt_tab_4);
        bt_tab_5 = (BaseImageTextButton) findViewById(R.id.bt_tab_5);
        // 第五個tab的外框
        ll_tab_5 = (LinearLayout) findViewById(R.id.ll_tab_5);
        // 依商家設定tab文字
        switch (SharePreferencesUtility.getShowMerchantIDIndex(MainActivity.this, SharedFunctions.mShowMerchantIDIndex)) {
            case 0:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            case 1:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            case 2:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            case 3:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            case 4:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            case 5:
                ll_tab_5.setVisibility(View.VISIBLE);
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            case 6:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
            default:
                bt_tab_1.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "text_home"));
                bt_tab_2.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_member_functions"));
                bt_tab_3.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_news"));
                bt_tab_4.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_counter_info"));
                bt_tab_5.setText(SwitchLanguage.SwitchLanguage(MainActivity.this, "string", "page_dm"));
                break;
        }

        // Called only after all five buttons are found, because it styles each of them.
        resetTabbarStatus();

        tv_qrcode = (TextView) findViewById(R.id.tv_main_drawer_qrcode);
        iv_qrcode = (ImageView) findViewById(R.id.iv_main_drawer_qrcode);
        tv_timer = (TextView) findViewById(R.id.tv_main_drawer_timer);

        ViewControl.mainSlidingDrawer = (SlidingDrawer) findViewById(R.id.mainSlidingDrawer);
        // Opening the drawer asks the handler for a new code (message 2), blanks the timer text
        // until the next tick writes it, and shows the card number and QR bitmap now in
        // MemberInfoData.
        ViewControl.mainSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                handler.sendEmptyMessage(2);
                tv_timer.setText("");
                tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
                iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
            }
        });
        Button bt_main_menu_member_card = (Button) findViewById(R.id.bt_member_card);
        Button bt_main_menu_menu = (Button) findViewById(R.id.bt_menu);
        TextView tv_choose_merchant_id = (TextView) findViewById(R.id.tv_choose_merchant_id);
        ViewControl.bt_main_menu_member_card = bt_main_menu_member_card;
        ViewControl.bt_main_menu_favorite = (Button) findViewById(R.id.bt_main_menu_favorite);
        // The member-card button follows the login status stored at the moment the views are
        // built.
        if (SharePreferencesUtility.getLoginStatus(MainActivity.this, SharedFunctions.mLoginStatus)) {
            ViewControl.setMemberCardBtnShow();
        } else {
            ViewControl.setMemberCardBtnHide();
        }

        rbmView = (RibbonMenuView) findViewById(R.id.ribbonMenuView);
        ViewControl.rbmView = rbmView;
        // GlobalData.fm is set here, so code that reads it, such as sideMenu, onBackPressed and
        // the error dialog, works only after findViews has run.
        GlobalData.fm = getSupportFragmentManager();
        // One listener instance is shared by the nine views registered below: the drawer handle,
        // the five tabs, the member-card button, the menu button and the merchant chooser.
        TabBarOnClickListener mTabBarOnClickListener = new TabBarOnClickListener(this, MainActivity.this, GlobalData.fm, rbmView);
        ll.setOnClickListener(mTabBarOnClickListener);
        bt_tab_1.setOnClickListener(mTabBarOnClickListener);
        bt_tab_2.setOnClickListener(mTabBarOnClickListener);
        bt_tab_3.setOnClickListener(mTabBarOnClickListener);
        bt_tab_4.setOnClickListener(mTabBarOnClickListener);
        bt_tab_5.setOnClickListener(mTabBarOnClickListener);
        bt_main_menu_member_card.setOnClickListener(mTabBarOnClickListener);
        bt_main_menu_menu.setOnClickListener(mTabBarOnClickListener);
        tv_choose_merchant_id.setOnClickListener(mTabBarOnClickListener);
    }

    /**
     * Puts all five tabs into the unselected style for the stored merchant index. Index 5 gets
     * white backgrounds, black text and the light _1_ icons; every other value, unknown ones
     * included, gets the color_tab_background_press background, white text and the light _0_
     * icons. Example: index 2 leaves tab 5 with ic_tabbar_0_dm_light. The selected styles in
     * changeTabBarBGColor follow the same split.
     */
    private void resetTabbarStatus() {
        switch (SharePreferencesUtility.getShowMerchantIDIndex(MainActivity.this, SharedFunctions.mShowMerchantIDIndex)) {
            case 0:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
            case 1:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
            case 2:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
            case 3:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
            case 4:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
            // Index 5 is the only case whose unselected tabs are white with black text; its
            // selected tabs are black.
            case 5:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_white));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_white));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_white));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_white));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_white));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_black));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_black));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_black));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_black));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_black));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_1_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_1_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_1_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_1_reservation_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_1_shop_light, 0);
                break;
            case 6:
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
            default: // 與0 1共用
                bt_tab_1.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_2.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_3.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_4.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_5.setBackground(getResources().getDrawable(R.color.color_tab_background_press));
                bt_tab_1.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_2.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_3.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_4.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_5.setTextColor(getResources().getColor(R.color.color_white));
                bt_tab_1.setIcon(R.drawable.ic_tabbar_0_home_light, 0);
                bt_tab_2.setIcon(R.drawable.ic_tabbar_0_member_light, 0);
                bt_tab_3.setIcon(R.drawable.ic_tabbar_0_news_light, 0);
                bt_tab_4.setIcon(R.drawable.ic_tabbar_0_counter_info_light, 0);
                bt_tab_5.setIcon(R.drawable.ic_tabbar_0_dm_light, 0);
                break;
        }
    }

    /* 取得推播token並儲存 */
    private void setGCM() {
        // Reads the current Firebase instance-ID token and stores it as the registration id.
        // getToken can return null while no token exists yet; whatever it returns is stored as is.
        String token =  FirebaseInstanceId.getInstance().getToken();
        SharePreferencesUtility.setGcmRegisterid(MainActivity.this,
                SharedFunctions.mGcmRegisterid, token);
    }

    /* 初始化角落選單 */
    private void sideMenu() {
        // Builds the ribbon menu. The footer text reads "  Version <code> (<date>)", and the list
        // gets its adapter and a click listener bound to rbmView and GlobalData.fm, which
        // findViews must already have set.
        ListView lv_rbm = (ListView) findViewById(R.id.lv_rbm);
        TextView tv_rbm = (TextView) findViewById(R.id.tv_rbm);

        tv_rbm.setText("  Version " + VersionParser.getVersionCode(this) + " (" + VersionParser.getVersionDate(this) + ")");

        lv_rbm.setAdapter(new SideMenuListAdapter(this));
        lv_rbm.setOnItemClickListener(new SideMenuOnItemClickListener(this, MainActivity.this, rbmView, GlobalData.fm));
    }

    /* 啟動計時器 */
    private void initCDTimer() {
        // The timer is created inside the callback given to GetAppDataAsync.loadThenOnUiThread,
        // because its length comes from AppData.app01. The callback returns without acting when
        // tv_timer is null, which is the case after onDestroy.
        GetAppDataAsync.loadThenOnUiThread(this, this, new Runnable() {
            @Override
            public void run() {
                if (tv_timer == null)
                    return;

                // The full duration goes into dynamicMillis before the timer starts, so the first
                // display tick shows the full time. Example: an app01 of 180000 would make the
                // first tick show "03 分 00 秒". The interval 1 * 1000 is 1000 ms.
                long app01 = MemberInfoData.dynamicMillis = AppData.app01;
                countDownTimer = new DynamicCDTimer(app01, 1 * 1000);
                CDTimeRunning();
                // Message 1 starts the one-second display tick that posts itself again. Later
                // restarts go through messages 3 and 5, which remove the pending tick first.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 初始fragement頁面
     */
    private void initFragmentView() {
        // Sets the first page in frame_fragment_contain. If ViewControl reports that a news push
        // is being received, NewsFragment is shown and the flag is cleared; otherwise HomeFragment
        // is shown. The current fragment is kept only when it already has that type and reports
        // isInLayout().
        try {
            FragmentManager fm = getSupportFragmentManager();
            // The instanceof checks make a fragment of any other type, or an empty container, give
            // null for both, so the replacement below runs.
            Fragment current = fm.findFragmentById(R.id.frame_fragment_contain);
            HomeFragment fragment = current instanceof HomeFragment ? (HomeFragment) current : null;
            NewsFragment newsFragment = current instanceof NewsFragment ? (NewsFragment) current : null;

            if (ViewControl.isReceivingGCMToNews()) {
                if (newsFragment == null || !newsFragment.isInLayout()) {
                    // popBackStack only queues a pop, so getBackStackEntryCount keeps its value
                    // during the loop and one pop is queued for each existing entry.
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                    ViewControl.setReceivingGCMToNews(false);

                    newsFragment = new NewsFragment();
                    // The new page replaces the container's content without addToBackStack, so it
                    // becomes the root. Back from it reaches the exit dialog in onBackPressed.
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.frame_fragment_contain, newsFragment);
                    transaction.commit();
                }

            } else {
                if (fragment == null || !fragment.isInLayout()) {
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                    fragment = new HomeFragment();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.frame_fragment_contain, fragment);
                    transaction.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception here shows a dialog that cannot be cancelled. Its only button restarts
            // at FlashPictureActivity and finishes this activity.
            new AlertDialog.Builder(this)
                    .setTitle("發生錯誤")
                    .setMessage("資料擷取錯誤, 為您重新開啟程式")
                    .setPositiveButton("了解", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(MainActivity.this, FlashPictureActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Replace fragment
     *
     * @param nfragment
     * @param args
     */
    public void changeFragment(Fragment nfragment, Bundle args) {
        // Swaps nfragment into frame_fragment_contain and records the change on the back stack, so
        // the default back action can undo it. Every call in this class passes a newly created
        // fragment, so those calls take the replace branch. An exception while setting arguments
        // or replacing is printed, and the call does nothing more.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        // isAdded is false for a fresh instance, so only an instance already attached to a manager
        // takes the show branch.
        if (!nfragment.isAdded()) {
            try {
                // 放入argument
                if (args != null) {
                    // Arguments are attached only when given; null leaves the fragment's arguments
                    // as they were.
                    nfragment.setArguments(args);
                }
                trans.replace(R.id.frame_fragment_contain, nfragment);
                trans.isAddToBackStackAllowed();
                trans.addToBackStack(null);
                trans.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            trans.show(nfragment);
        }
    }


    /* 啟動計時器 */
    public void CDTimeRunning() {
        // Starts the countdown when it is not running, otherwise cancels and restarts it, so each
        // call that reaches the timer begins a full-length round now. timerRunning becomes true
        // before the null check, so a call made before the timer exists still marks it running,
        // and the next call takes the restart branch.
        if (!timerRunning) {
            timerRunning = true;
            if (countDownTimer == null)
                return;
            countDownTimer.start();
        } else {
            if (countDownTimer == null)
                return;
            countDownTimer.cancel();
            // cancel removes the current round's pending tick messages before start schedules a
            // new round from the full duration given at construction.
            countDownTimer.start();
        }
    }
}
