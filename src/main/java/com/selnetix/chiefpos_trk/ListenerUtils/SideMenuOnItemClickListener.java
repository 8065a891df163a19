/*
 * Handles taps on the side menu's rows, then hides the menu. onItemClick maps each position to an
 * action: 0, 4, 5 and 6 clear the back stack and show a page; 1 opens login or says the member is
 * already logged in; 2 and 3 open member-only pages or offer login; 7 asks to confirm logout.
 * Login state comes from SharePreferencesUtility, and page changes run resetBackStack and then
 * changeFragment on the supplied FragmentManager. Moving to another activity finishes the current
 * one. A language dialog stores the chosen code and restarts the activity.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.selnetix.chiefpos_trk.Activity.FlashPictureActivity;
import com.selnetix.chiefpos_trk.Activity.MemberLoginActivity;
import com.selnetix.chiefpos_trk.BaseView.RibbonMenuView;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.PageFragmentAboutApp.AboutAppFragment;
import com.selnetix.chiefpos_trk.PageFragmentContactUs.ContactUsFragment;
import com.selnetix.chiefpos_trk.PageFragmentDrawDrawEmployeeBenefit.DrawEmployeeBenefitFragment;
import com.selnetix.chiefpos_trk.PageFragmentDrawStockholderCoupon.DrawStockholderCouponFragment;
import com.selnetix.chiefpos_trk.PageFragmentParkMap.ParkMapFragment;
import com.selnetix.chiefpos_trk.PageFragmentPrivacy.PrivacyFragment;
import com.selnetix.chiefpos_trk.R;

public class SideMenuOnItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Used to start other activities and finish itself, and to supply the intent that restarts it
     * after a language change.
     */
    public Activity activity;
    public Context context;
    /**
     * May be null; onItemClick hides it only when it is set.
     */
    public RibbonMenuView ribbonMenuView;
    public FragmentManager fragmentManager;
    /**
     * Shared by the language dialog's choice listener and its OK button; reset to 0 each time the
     * dialog opens.
     */
    public int selectedLanguageIndex;
    public SideMenuOnItemClickListener(Context context, Activity activity, RibbonMenuView ribbonMenuView, FragmentManager fragmentManager){
        this.context = context;
        this.activity = activity;
        this.ribbonMenuView = ribbonMenuView;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Shows a confirmation dialog whose texts are looked up by resource name. OK clears stored
     * member data through MemberInfoData.clearData, opens FlashPictureActivity and finishes the
     * current activity; Cancel only dismisses the dialog. The message passes through
     * Html.fromHtml, so the string may carry HTML markup.
     */
    private void Logout(Context context) {
        boolean mLoginStatus = SharePreferencesUtility.getLoginStatus(context, SharedFunctions.mLoginStatus);
        String alert_dialog_on_logout_msg = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "alert_dialog_on_logout_msg"));
        String text_remind = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_remind"));
        String text_sure = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_sure"));
        String text_cancel = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_cancel"));
        new AlertDialog.Builder(context).setTitle(text_remind)
                .setMessage(Html.fromHtml(alert_dialog_on_logout_msg))
                .setPositiveButton(text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MemberInfoData.clearData(context);
                        Intent intent_to_flash_picture = new Intent();
                        intent_to_flash_picture.setClass(activity,FlashPictureActivity.class);
                        activity.startActivity(intent_to_flash_picture);
                        // Finishing removes this activity from the task, so Back from
                        // FlashPictureActivity does not return to it.
                        activity.finish();
                    }
                }).setNegativeButton(text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Replaces the container's content with targetFragment, attaches bundle as its arguments only
     * when bundle is not null, and records the step on the back stack. Every caller in onItemClick
     * passes a newly built fragment, so isAdded() is false and the replace branch runs. Any
     * exception from setting arguments or committing is printed and swallowed.
     */
    private void changeFragment(Fragment targetFragment, Bundle bundle) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!targetFragment.isAdded()) {
            try {
                // Skipped for null, so a new fragment keeps its arguments unset.
                if(bundle != null){
                    targetFragment.setArguments(bundle);
                }
                transaction.replace(R.id.frame_fragment_contain, targetFragment);
                transaction.isAddToBackStackAllowed();
                transaction.addToBackStack(null);
                transaction.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            transaction.show(targetFragment);
        }
    }

    /**
     * popBackStack is asynchronous, so the entry count does not change while this loop runs, and
     * one pop is queued for each entry present at the start. The queued pops run before the
     * transaction that changeFragment commits next, because pending operations execute in order.
     */
    private void resetBackStack(){
        for(int i=0;i<fragmentManager.getBackStackEntryCount();i++){
            fragmentManager.popBackStack();
        }
    }

    /**
     * Shows a single-choice list of two languages with the first item pre-checked; tapping an item
     * only records its index, and OK applies it.
     */
    private void showLanguageChangeDialog(final Context context){
        String text_sure = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_sure"));
        String text_language = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_language_change"));
        // Item order fixes the codes applied on OK: index 0 becomes "zht" and index 1 becomes
        // "eng".
        final String[] items = {"繁體中文", "English"};
        // Matches the pre-checked item 0, so pressing OK without tapping a row selects the first
        // language.
        selectedLanguageIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(text_language);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedLanguageIndex = which;
            }
        });
        builder.setPositiveButton(text_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int index = selectedLanguageIndex;
                // The switch covers only indexes 0 and 1, matching the two items in the list.
                if(index != -1){
                    String language = "";
                    switch (index){
                        case 0:
                            language = "zht";
                            break;
                        case 1:
                            language = "eng";
                            break;
                    }
                    String currentLanguage = SharePreferencesUtility.getLanguage(context,SharedFunctions.mLanguage);
                    // Nothing is saved or restarted when the chosen code equals the stored one;
                    // getLanguage must return a non-null value, since equals is called on it.
                    if(!currentLanguage.equals(language)){
                        // Restart the activity so the new language takes effect
                        SharePreferencesUtility.setLanguage(context,SharedFunctions.mLanguage,language);
                        activity.finish();
                        activity.startActivity(activity.getIntent());
                    }
                }
            }
        });
        builder.show();

    }

    /**
     * position is the row index in the side menu list, so each case depends on the row order the
     * menu was built with; positions above 7 reach default and only hide the menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Read once per tap and used by cases 1 to 3; case 7 reads the status again itself.
        boolean loginStatus = SharePreferencesUtility.getLoginStatus(context,SharedFunctions.mLoginStatus);
        int showMerchantIDIndex = SharePreferencesUtility.getShowMerchantIDIndex(context,SharedFunctions.mShowMerchantIDIndex);
        switch (position) {
            case 0:
                // Clearing the back stack first makes each menu page a top-level page, so Back
                // does not walk through pages opened before this tap.
                resetBackStack();
                changeFragment(new AboutAppFragment(), null);
                break;
            case 1:
                if (loginStatus) {
                    // Already logged in: a non-cancelable notice whose only button dismisses it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    String text_remind = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_remind"));
                    String already_login = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "already_login"));
                    String text_sure = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_sure"));
                    alertDialog.setTitle(text_remind).setCancelable(false).setMessage(already_login)
                            .setPositiveButton(text_sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                }
                else {
                    // Logged out: the login screen starts and this activity is finished, so it is
                    // not left behind.
                    intent = new Intent(activity,MemberLoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
                break;
            case 2:
                // Member-only page: when logged out, a non-cancelable dialog offers to go to
                // login, which finishes this activity, or to cancel.
                if (!loginStatus) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    String text_remind = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_remind"));
                    String not_login_cant_use = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "not_login_cant_use"));
                    String text_cancel = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_cancel"));
                    String text_go_to_login = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_go_to_login"));
                    alertDialog.setTitle(text_remind).setCancelable(false).setMessage(not_login_cant_use)
                            .setPositiveButton(text_go_to_login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity,MemberLoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            })
                            .setNegativeButton(text_cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else {
                    resetBackStack();
                    changeFragment(new DrawStockholderCouponFragment(),null);
                }
                break;
            case 3:
                // Same login gate as position 2, leading to DrawEmployeeBenefitFragment when
                // logged in.
                if(!loginStatus){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    String text_remind = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_remind"));
                    String not_login_cant_use = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "not_login_cant_use"));
                    String text_cancel = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_cancel"));
                    String text_go_to_login = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_go_to_login"));
                    alertDialog.setTitle(text_remind).setCancelable(false).setMessage(not_login_cant_use)
                            .setPositiveButton(text_go_to_login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity,MemberLoginActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            })
                            .setNegativeButton(text_cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else {
                    resetBackStack();
                    changeFragment(new DrawEmployeeBenefitFragment(), null);
                }
                break;
            case 4:
                resetBackStack();
                changeFragment(new ParkMapFragment(),null);
                break;

            case 5:
                resetBackStack();
                changeFragment(new PrivacyFragment(),null);
                break;
            case 6:
                resetBackStack();
                changeFragment(new ContactUsFragment(),null);
                break;
            case 7:
                // Logout is offered only when logged in; otherwise the tap just hides the menu.
                if(SharePreferencesUtility.getLoginStatus(context,SharedFunctions.mLoginStatus)){
                    Logout(context);
                }
                break;
            default:
                break;
        }
        // Runs after every case, including those that only show a dialog or start another
        // activity.
        if(ribbonMenuView!=null){
            ribbonMenuView.hideMenu();
        }
    }
}
