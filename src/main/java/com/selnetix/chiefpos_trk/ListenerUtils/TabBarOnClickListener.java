/*
 * Routes clicks from tab-bar and menu views, chosen by view id, to actions that swap the page in
 * R.id.frame_fragment_contain, toggle or hide the ribbon menu, show login or merchant dialogs, or
 * restart the activity. onClick first drops any click that comes within about a second of the last
 * handled one. It then broadcasts the clicked id, reads the saved merchant index and picks one of
 * two switches: index 5 uses web-view pages for tabs 3 and 4 and drops the login check on tab 3.
 * Each branch that replaces the page first removes the park fragment when havePark is set and
 * queues back-stack pops, sharing the fragmentTransaction field. The inner MyOnClickListener saves
 * a chosen merchant index and restarts the activity, so the next click reads the new index.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Activity.MemberLoginActivity;
import com.selnetix.chiefpos_trk.BaseView.RibbonMenuView;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.PageFragmentCounterInfo.CounterInfoWebViewFragment;
import com.selnetix.chiefpos_trk.PageFragmentNews.NewsFragment;
import com.selnetix.chiefpos_trk.PageFragmentNews.NewsWebviewFragment;
import com.selnetix.chiefpos_trk.PageFragmentParkMap.ParkMapFragment;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.TabFragment.EDMFragment;
import com.selnetix.chiefpos_trk.TabFragment.MemberBarcodeFragment;
import com.selnetix.chiefpos_trk.TabFragment.MemberFunctionsFragment;

/**
 *
 *
 *用途:下面标签栏的点击事件统一设置;
 *
 *
 */
public class TabBarOnClickListener implements View.OnClickListener {
    /**
     * 添加一个点击间隔工作来防止快速点击重复执行两次
     */
    public volatile boolean btnIntervalWork;
    /**
     * A second one-second gate, used only by the bt_member_card branches. On that click it is set
     * together with btnIntervalWork, and each flag is cleared by its own delayed Runnable on the
     * thread that created the Handler.
     */
    public volatile boolean btnBarcodeIntervalWork = false;

    /**
     * A shared transaction field. Each fragment branch and remove_ParkFragment assign a fresh
     * beginTransaction() to it before using it, so a value left over from an earlier click is
     * never committed again.
     */
    public FragmentTransaction fragmentTransaction;
    public FragmentManager fragmentManager;
    /**
     * The ribbon menu driven by these clicks. Only the bt_menu branches check it for null; every
     * other branch calls justHideMenu() on it directly, so those branches need it to be non-null.
     */
    public RibbonMenuView rbmView;
    public Context mContext;
    public Activity mActivity;
    /**
     * Read by every page-changing branch before it calls remove_ParkFragment(), which resets the
     * flag to false once the tagged fragment is removed.
     */
    public boolean havePark;
    /**
     * The tag passed to findFragmentByTag to find the fragment that remove_ParkFragment() removes.
     */
    public String parkTAG = "f_park";

    /**
     * mContext serves preferences, broadcasts, dialogs and inflation. mActivity is finished,
     * restarted or used to start the login screen. Every replace targets
     * R.id.frame_fragment_contain through the given manager.
     */
    public TabBarOnClickListener(Context c,Activity activity, FragmentManager manger, RibbonMenuView rbmView) {
        fragmentManager = manger;
        this.rbmView = rbmView;
        this.mContext = c;
        this.mActivity = activity;
    }

    /**
     * Begins a transaction on every call but commits it only when havePark is true. In that case
     * it removes the fragment found by parkTAG and clears the flag, so a second call in a row
     * commits nothing.
     */
    private void remove_ParkFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        if (havePark) {
            fragmentTransaction.remove(fragmentManager.findFragmentByTag(parkTAG));
            fragmentTransaction.commit();
            havePark = false;
        }
    }
    /**
     * popBackStack() only queues a pop and returns at once, so getBackStackEntryCount() does not
     * change while this loop runs. The loop therefore queues one pop per current entry: with three
     * entries, i runs 0 to 2 and three pops are queued. Callers queue these pops before their
     * commit, so the pops run first and the new page replaces the old one on an emptied back
     * stack.
     */
    private void resetBackStack(){
        for (int i = 0; i<fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }


    /**
     * Closes the member-card gate and posts a Runnable that reopens it after 1000 ms. If the gate
     * is already closed, nothing new is posted, so the reopen time stays tied to the first click.
     * Example: with clicks at 0 ms and 600 ms, only the first gets through, and the gate reopens
     * at about 1000 ms.
     */
    private void setBtnBarcodeIntervalWork() {
        if (!btnBarcodeIntervalWork) {
            btnBarcodeIntervalWork = true;
            /**
             * 大约在一秒后进行执行这个handler执行的东西
             */
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnBarcodeIntervalWork = false;
                }
            }, 1000);
        }
    }
    /**
     * The general gate for onClick. The first click sets btnIntervalWork, and later clicks return
     * early until the Runnable, posted on this thread's Looper, clears the flag about 1000 ms
     * later.
     */
    private void setBtnIntervalWork() {
        if (!btnIntervalWork) {
            btnIntervalWork = true;
            /**
             * 大约在一秒后进行执行这个handler执行的东西
             */
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnIntervalWork = false;
                }
            }, 1000);
        }
    }

    /**
     * The gate check runs before anything else, so a double tap neither sends two broadcasts nor
     * commits two transactions. Example: with taps at 0 ms and 300 ms, the second sees
     * btnIntervalWork set and returns, while a tap at 1200 ms is handled.
     */
    @Override
    public void onClick(View v) {
        if (btnIntervalWork) {
            return;
        }
        setBtnIntervalWork();

        /**
         * 发送点击tab_Bar的广播
         * 为了改变底部的颜色
         * 广播在方法最先执行;
         */
        Intent intent = new Intent();
        // The receiver gets the raw view id of the tapped view. The broadcast goes out for every
        // click that passes the general gate, including merchant-chooser and drawer-handle clicks,
        // and member-card clicks that the barcode gate later stops.
        intent.putExtra("CHANGE_BG_COLOR_EXTRA_KEY", v.getId());
        intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
        mContext.sendBroadcast(intent);
        // Read once per click. Only the bt_tab_2 and bt_tab_3 login gates use it, and the second
        // switch uses it only for bt_tab_2.
        final boolean loginStatus = SharePreferencesUtility.getLoginStatus(mContext, SharedFunctions.mLoginStatus);
        //首先，判断商户逻辑
        //需要根据商户的不同，进行不同的布局添加
        int showM = SharePreferencesUtility.getShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex);
        // Index 5 selects the second switch, which differs from this one only in bt_tab_3 and
        // bt_tab_4. Every other case is written out twice, so a change to a shared case must be
        // made in both switches. Example: with a saved index of 2, tab 4 shows ParkMapFragment;
        // with 5, it shows CounterInfoWebViewFragment.
        if (showM != 5) {
            switch(v.getId()) {
                // Toggles the ribbon menu and leaves the back stack and the current page alone.
                // This is the only branch that accepts a null rbmView.
                case R.id.bt_menu:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    if (rbmView != null) {
                        rbmView.toggleMenu();
                    }
                    break;
                // Removes the park fragment and queues back-stack pops, then rebuilds the member
                // QR code and barcode from MemberInfoData.dynamicCardNumber.
                case R.id.ll_main_drawer_handle:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    resetBackStack();
                    /**
                     * 条形码与二维码的替换;
                     */
                    try {
                        SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // The images are stored in static MemberInfoData fields rather than kept
                        // by this listener. An exception in any step is printed and skips the
                        // later steps: if buildQRcode throws, barcode and dynamicMillis keep their
                        // previous values.
                        MemberInfoData.QRCode = BarcodeUtils.buildQRcode(mContext, MemberInfoData.dynamicCardNumber);
                        MemberInfoData.barcode = BarcodeUtils.buildBarcode(mContext, MemberInfoData.dynamicCardNumber);
                        MemberInfoData.dynamicMillis = AppData.app01;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Member-card page, with no login check. When the barcode gate is closed, the
                // branch returns here after the broadcast has already gone out.
                case R.id.bt_member_card:
                    /**
                     * 用来控制会员中心;
                     */
                    if (btnBarcodeIntervalWork) {
                        return;
                    }
                    setBtnBarcodeIntervalWork();
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    // justHideMenu rather than toggleMenu, so the menu ends up closed whether or
                    // not it was open.
                    rbmView.justHideMenu();
                    resetBackStack();

                    Fragment MemberCardF = new MemberBarcodeFragment();
                    // The pops were queued just before this transaction began. The replace is not
                    // added to the back stack, so the new page is not recorded there.
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_fragment_contain, MemberCardF);
                    fragmentTransaction.commit();
                    break;
                // Builds the merchant chooser from item_alertdialog_choose_merchant.
                // SwitchLanguage.SwitchLanguage yields a string resource id, which is passed here
                // directly to setText(int).
                case R.id.tv_choose_merchant_id:
                    //显示选择商户哪个Dialog;
                    //选择了之后，保存选择值--然后--其保存在缓存中
                    AlertDialog.Builder builderChooseM = new AlertDialog.Builder(mContext);
                    LayoutInflater inflaterCM = (LayoutInflater)mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View viewCT = inflaterCM.inflate(R.layout.item_alertdialog_choose_merchant, null);
                    builderChooseM.setView(viewCT);
                    TextView tvCMTitle = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_title);
                    tvCMTitle.setText(SwitchLanguage.SwitchLanguage(mContext, "string", "choose_merhant_id"));

                    // The dialog is created before the option listeners are attached. No listener
                    // dismisses it; each one finishes and restarts mActivity instead.
                    final Dialog alertDialog = builderChooseM.create();
                    TextView tv0 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_0);
                    TextView tv1 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_1);
                    TextView tv2 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_2);
                    TextView tv3 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_3);
                    TextView tv4 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_4);
                    TextView tv5 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_5);
                    // Each of the six option views gets its own MyOnClickListener, which tells the
                    // options apart only by view id.
                    tv0.setOnClickListener(new MyOnClickListener(mContext));
                    tv1.setOnClickListener(new MyOnClickListener(mContext));
                    tv2.setOnClickListener(new MyOnClickListener(mContext));
                    tv3.setOnClickListener(new MyOnClickListener(mContext));
                    tv4.setOnClickListener(new MyOnClickListener(mContext));
                    tv5.setOnClickListener(new MyOnClickListener(mContext));
                    alertDialog.show();
                    break;


                // Makes the member's own merchant index the displayed one, then recreates the
                // activity so the layout is rebuilt. Example: a stored member index of 5 sends
                // every later click into the second switch.
                case R.id.bt_tab_1:
                    int memberMIIndex = SharePreferencesUtility.getMemberMerchantIDIndex(mContext, SharedFunctions.mMemberMerchantIDIndex);
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, memberMIIndex);
                    //重新刷新当前界面;
                    mActivity.finish();
                    mActivity.startActivity(mActivity.getIntent());

                    break;
                case R.id.bt_tab_2:
                    // Logged-out users get a dialog that cannot be cancelled. Its positive button
                    // opens MemberLoginActivity and finishes this activity; its negative button
                    // only closes the dialog and leaves the page as it is.
                    if (!loginStatus) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // The four texts are looked up by resource name through SwitchLanguage,
                        // and getString turns each returned id into text.
                        String title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                        String message = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "not_login_cant_use"));
                        String cancel = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel"));
                        String ensure = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_go_to_login"));
                        builder.setTitle(title).setCancelable(false)
                                .setMessage(message).setPositiveButton(ensure
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new
                                                Intent(mActivity, MemberLoginActivity.class);
                                        mActivity.startActivity(intent);
                                        mActivity.finish();
                                    }
                                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        if (havePark) {
                            remove_ParkFragment();
                        }
                        rbmView.justHideMenu();
                        Fragment MemberFunctionsF = new MemberFunctionsFragment();
                        // Here beginTransaction comes before resetBackStack, unlike
                        // bt_member_card. Either order gives the same result, because the pops are
                        // queued before commit() and so run ahead of the replace.
                        fragmentTransaction = fragmentManager.beginTransaction();
                        resetBackStack();
                        fragmentTransaction.replace(R.id.frame_fragment_contain, MemberFunctionsF);
                        fragmentTransaction.commit();
                    }
                    break;
                // Same login gate as bt_tab_2. When logged in, this switch shows NewsFragment,
                // whereas the index-5 switch shows NewsWebviewFragment with no gate.
                case R.id.bt_tab_3:
                    if (!loginStatus) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        String title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                        String message = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "not_login_cant_use"));
                        String cancel = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel"));
                        String ensure = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_go_to_login"));
                        builder.setTitle(title).setCancelable(false)
                                .setMessage(message).setPositiveButton(ensure
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new
                                                Intent(mActivity, MemberLoginActivity.class);
                                        mActivity.startActivity(intent);
                                        mActivity.finish();
                                    }
                                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        if (havePark) {
                            remove_ParkFragment();
                        }
                        rbmView.justHideMenu();
                        Fragment MemberNewsF = new NewsFragment();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        resetBackStack();
                        fragmentTransaction.replace(R.id.frame_fragment_contain, MemberNewsF);
                        fragmentTransaction.commit();
                    }
                    break;
                // Park map page, reached without a login check.
                case R.id.bt_tab_4:
                    /**
                     * 这个地方不判断登录
                     */
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    rbmView.justHideMenu();
                    Fragment ParkF = new ParkMapFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain, ParkF);
                    fragmentTransaction.commit();
                    break;
                case R.id.bt_tab_5:
                    /**
                     * 这个地方不判断登录
                     */
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    rbmView.justHideMenu();
                    EDMFragment edmFragment = new EDMFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    resetBackStack();
                    // Only this replace passes a tag, so the EDM page can later be found with
                    // findFragmentByTag("f_edm").
                    fragmentTransaction.replace(R.id.frame_fragment_contain, edmFragment, "f_edm");
                    fragmentTransaction.commit();
                    break;
                // Any other id that reaches this listener only tidies up: it removes the park
                // fragment if flagged, queues pops and hides the menu, and the current page stays.
                default:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    resetBackStack();
                    rbmView.justHideMenu();
                    break;
            }
        } else {
            // Merchant index 5. The cases match the switch above except bt_tab_3 and bt_tab_4.
            switch(v.getId()) {
                case R.id.bt_menu:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    if (rbmView != null) {
                        rbmView.toggleMenu();
                    }
                    break;
                case R.id.ll_main_drawer_handle:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    resetBackStack();
                    /**
                     * 条形码与二维码的替换;
                     */
                    try {
                        SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        MemberInfoData.QRCode = BarcodeUtils.buildQRcode(mContext, MemberInfoData.dynamicCardNumber);
                        // Same rebuild as in the first switch. A failure partway through again
                        // leaves the later MemberInfoData fields unchanged.
                        MemberInfoData.barcode = BarcodeUtils.buildBarcode(mContext, MemberInfoData.dynamicCardNumber);
                        MemberInfoData.dynamicMillis = AppData.app01;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.bt_member_card:
                    /**
                     * 用来控制会员中心;
                     */
                    if (btnBarcodeIntervalWork) {
                        return;
                    }
                    setBtnBarcodeIntervalWork();
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    rbmView.justHideMenu();
                    resetBackStack();

                    // Same member-card page as in the first switch, reached through both gates.
                    Fragment MemberCardF = new MemberBarcodeFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_fragment_contain, MemberCardF);
                    fragmentTransaction.commit();
                    break;
                case R.id.tv_choose_merchant_id:
                    //显示选择商户哪个Dialog;
                    //选择了之后，保存选择值--然后--其保存在缓存中
                    AlertDialog.Builder builderChooseM = new AlertDialog.Builder(mContext);
                    LayoutInflater inflaterCM = (LayoutInflater)mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View viewCT = inflaterCM.inflate(R.layout.item_alertdialog_choose_merchant, null);
                    builderChooseM.setView(viewCT);
                    TextView tvCMTitle = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_title);
                    tvCMTitle.setText(SwitchLanguage.SwitchLanguage(mContext, "string", "choose_merhant_id"));

                    final Dialog alertDialog = builderChooseM.create();
                    TextView tv0 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_0);
                    TextView tv1 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_1);
                    TextView tv2 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_2);
                    TextView tv3 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_3);
                    TextView tv4 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_4);
                    TextView tv5 = (TextView) viewCT.findViewById(R.id.tv_alertdialog_choose_merchant_5);
                    tv0.setOnClickListener(new MyOnClickListener(mContext));
                    tv1.setOnClickListener(new MyOnClickListener(mContext));
                    tv2.setOnClickListener(new MyOnClickListener(mContext));
                    tv3.setOnClickListener(new MyOnClickListener(mContext));
                    tv4.setOnClickListener(new MyOnClickListener(mContext));
                    tv5.setOnClickListener(new MyOnClickListener(mContext));
                    alertDialog.show();
                    break;


                case R.id.bt_tab_1:
                    int memberMIIndex = SharePreferencesUtility.getMemberMerchantIDIndex(mContext, SharedFunctions.mMemberMerchantIDIndex);
                    // Even if memberMIIndex is also 5, the activity still restarts and clicks stay
                    // in this switch.
                    SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, memberMIIndex);
                    //重新刷新当前界面;
                    mActivity.finish();
                    mActivity.startActivity(mActivity.getIntent());

                    break;
                case R.id.bt_tab_2:
                    if (!loginStatus) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        String title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                        String message = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "not_login_cant_use"));
                        String cancel = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel"));
                        String ensure = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_go_to_login"));
                        builder.setTitle(title).setCancelable(false)
                                .setMessage(message).setPositiveButton(ensure
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new
                                                Intent(mActivity, MemberLoginActivity.class);
                                        mActivity.startActivity(intent);
                                        mActivity.finish();
                                    }
                                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        if (havePark) {
                            remove_ParkFragment();
                        }
                        rbmView.justHideMenu();
                        Fragment MemberFunctionsF = new MemberFunctionsFragment();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        resetBackStack();
                        fragmentTransaction.replace(R.id.frame_fragment_contain, MemberFunctionsF);
                        fragmentTransaction.commit();
                    }
                    break;
                // Under index 5 the news tab opens NewsWebviewFragment without reading
                // loginStatus, so logged-out users reach it too.
                case R.id.bt_tab_3:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    rbmView.justHideMenu();
                    Fragment MemberNewsF = new NewsWebviewFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain, MemberNewsF);
                    fragmentTransaction.commit();
                    break;
                case R.id.bt_tab_4:
                    /**
                     * 这个地方不判断登录
                     */
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    rbmView.justHideMenu();
                    // Under index 5 this tab shows CounterInfoWebViewFragment in place of the park
                    // map.
                    Fragment counterInfoF = new CounterInfoWebViewFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    resetBackStack();
                    fragmentTransaction.replace(R.id.frame_fragment_contain, counterInfoF);
                    fragmentTransaction.commit();
                    break;
                case R.id.bt_tab_5:
                    /**
                     * 这个地方不判断登录
                     */
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    rbmView.justHideMenu();
                    EDMFragment edmFragment = new EDMFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    resetBackStack();
                    // Uses the same "f_edm" tag as the first switch, so a lookup by that tag finds
                    // the EDM page under either index.
                    fragmentTransaction.replace(R.id.frame_fragment_contain, edmFragment, "f_edm");
                    fragmentTransaction.commit();
                    break;
                // Same tidy-up as the first switch's default: nothing is replaced.
                default:
                    if (havePark) {
                        remove_ParkFragment();
                    }
                    resetBackStack();
                    rbmView.justHideMenu();
                    break;
            }
        }
    }

    /**
     * 选择商户的点击事件:
     * 保存选择值到缓存中;
     * 并重启当前Activity;
     */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * This is the outer mContext and is used only for the preference write. The restart goes
         * through the enclosing listener's mActivity, which this inner class can reach.
         */
        public Context context;
        public MyOnClickListener(Context context) {
            this.context = context;
        }
        @Override
        public void onClick(View v) {
            // Maps option views 0 through 5 to the same saved index, so option 5 sends the outer
            // onClick into its second switch. An unrecognised id writes nothing but still restarts
            // the activity.
            switch (v.getId()) {
                case R.id.tv_alertdialog_choose_merchant_0:
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, 0);
                    break;
                case R.id.tv_alertdialog_choose_merchant_1:
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, 1);
                    break;
                case R.id.tv_alertdialog_choose_merchant_2:
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, 2);
                    break;
                case R.id.tv_alertdialog_choose_merchant_3:
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, 3);
                    break;
                case R.id.tv_alertdialog_choose_merchant_4:
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, 4);
                    break;
                case R.id.tv_alertdialog_choose_merchant_5:
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, 5);
                    break;
                default:
                    break;
            }
            //重新刷新当前界面;
            mActivity.finish();
            // Finishing and restarting with the activity's own Intent rebuilds it, so the layout
            // is created afresh under the newly saved index.
            mActivity.startActivity(mActivity.getIntent());
        }
    }
}
