package com.selnetix.chiefpos_trk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Activity.AddMemberCardActivity;
import com.selnetix.chiefpos_trk.Activity.AppCertificationActivity;
import com.selnetix.chiefpos_trk.Activity.CompleteAddMemberActivity;
import com.selnetix.chiefpos_trk.Activity.FlashPictureActivity;
import com.selnetix.chiefpos_trk.Activity.GetCertificationCodeActivity;
import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.Activity.MemberInfoModifyForN3Activity;
import com.selnetix.chiefpos_trk.Activity.MemberLoginActivity;
import com.selnetix.chiefpos_trk.Activity.OldMemberInquiryActivity;
import com.selnetix.chiefpos_trk.Activity.PolicyRuleActivity;
import com.selnetix.chiefpos_trk.Activity.RequestPasswordActivity;
import com.selnetix.chiefpos_trk.Activity.StockholderLoginActivity;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.TabFragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import posservice.PosServer;

/** Start, SMS certification, logins, registration, legacy conversion, password reset, logout. */
@RunWith(RobolectricTestRunner.class)
public class Jobs1AccountTest {

    @Test
    public void newerVersionOnTheServiceShowsAnUpdateDialogThatCannotBeCancelled() {
        AppRun run = AppRun.withServer();
        PosServer.set("T558899", "1.0.1");
        run.launch();
        assertEquals(FlashPictureActivity.class, run.current().getClass());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        String text = dialogText(d);
        assertTrue(text, text.contains(run.current().getString(R.string.text_constraint_update_version_cancel)));
        // Back leaves it up; "update" opens the store page, and the app never goes on to its home page.
        d.onBackPressed();
        assertTrue(d.isShowing());
        d.findViewById(R.id.tv_version_not_the_same_position_bt).performClick();
        run.settle(Duration.ofSeconds(3));
        Intent store = run.external.get(run.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(run.current().getString(R.string.app_update_url), store.getDataString());
        assertEquals(FlashPictureActivity.class, run.current().getClass());
        for (ActivityController<? extends Activity> c : run.started) {
            assertNotEquals(MainActivity.class, c.get().getClass());
        }
    }

    @Test
    public void firstRunCertifiesThePhoneWithTheCodeFromTheService() {
        AppRun run = AppRun.withServer();
        allowSms();
        run.launch();
        sideMenu(run, 1);
        assertEquals(AppCertificationActivity.class, run.current().getClass());
        MemberInfoData.certificationCode = null;
        run.type(R.id.ed_app_certification_phone, "0912345678");
        run.click(R.id.bt_app_certification_send);
        assertEquals(GetCertificationCodeActivity.class, run.current().getClass());
        String code = MemberInfoData.certificationCode;
        assertTrue(code, code.matches("\\d{6}"));

        run.type(R.id.ed_get_certification_code, wrong(code));
        run.click(R.id.bt_get_certification_send);
        assertEquals(run.current().getString(R.string.get_certification_wrong_msg_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(GetCertificationCodeActivity.class, run.current().getClass());

        run.type(R.id.ed_get_certification_code, code);
        run.click(R.id.bt_get_certification_send);
        assertEquals(MemberLoginActivity.class, run.current().getClass());
        EditText id = run.current().findViewById(R.id.ed_member_login_userid);
        assertEquals("0912345678", id.getText().toString());
        assertFalse(id.isEnabled());
    }

    @Test
    public void certificationAfterThePermissionDialogOpensTheCodeScreenOnce() {
        AppRun run = AppRun.withServer();
        run.launch();
        sideMenu(run, 1);
        assertEquals(AppCertificationActivity.class, run.current().getClass());
        // the SMS permission dialog covers the screen: paused and resumed, not stopped
        run.started.get(run.started.size() - 1).pause().resume();
        run.type(R.id.ed_app_certification_phone, "0912345678");
        run.click(R.id.bt_app_certification_send);
        int opened = 0;
        for (ActivityController<? extends Activity> c : run.started) {
            if (c.get() instanceof GetCertificationCodeActivity) opened++;
        }
        assertEquals(1, opened);
    }

    @Test
    public void memberLogsInWithIdAndPasswordAndAWrongOneShowsTheServiceMessage() {
        AppRun run = AppRun.withServer();
        certify(run, "0912345678");
        run.type(R.id.ed_member_login_pw, "9999");
        run.click(R.id.bt_member_login_login);
        assertEquals(MemberLoginActivity.class, run.current().getClass());
        assertEquals("帳號或密碼錯誤(55)", dialogMessage());

        run.type(R.id.ed_member_login_pw, "1234");
        run.click(R.id.bt_member_login_login);
        assertLoggedInHome(run, "王小明");
    }

    @Test
    public void stockholderLogsInWithIdNumberPhoneAndName() {
        AppRun run = AppRun.withServer();
        certify(run, "0933555666");
        run.click(R.id.bt_member_login_stockholder_login);
        assertEquals(StockholderLoginActivity.class, run.current().getClass());
        // Its reply receivers take this app's own broadcasts only.
        for (ShadowApplication.Wrapper w : shadowOf(AppRun.app()).getRegisteredReceivers())
            if (w.intentFilter.hasAction("LOGIN_STATUS")) assertTrue((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        assertEquals("0933555666", ((TextView) run.current().findViewById(R.id.tv_phone)).getText().toString());
        run.type(R.id.ed_member_login_userid, "a123456789");
        run.type(R.id.ed_member_login_pw, "林大同");
        run.click(R.id.bt_member_login_login);
        assertLoggedInHome(run, "林大同");

        // The next start logs in again with the stored ID number.
        run.launch();
        assertLoggedInHome(run, "林大同");
    }

    @Test
    public void stockholderLoginAnswerThatComesWhileTheScreenIsStoppedIsHandled() {
        AppRun run = AppRun.withServer();
        certify(run, "0933555666");
        run.click(R.id.bt_member_login_stockholder_login);
        run.type(R.id.ed_member_login_userid, "a123456789");
        run.type(R.id.ed_member_login_pw, "林大同");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        run.current().findViewById(R.id.bt_member_login_login).performClick();
        ActivityController<? extends Activity> login = run.started.get(run.started.size() - 1);
        login.pause().stop(); // the user leaves while the request is still running
        ShadowPausedAsyncTask.overrideExecutor(AppRun.TASKS);
        held.get(0).run();
        login.restart().resume();
        run.settle();
        assertLoggedInHome(run, "林大同");
    }

    @Test
    public void loginAnsweredWithN3CompletesTheProfileAndGoesOn() {
        AppRun run = AppRun.withServer();
        certify(run, "0955777888");
        run.type(R.id.ed_member_login_pw, "1357");
        run.click(R.id.bt_member_login_login);
        assertEquals(MemberInfoModifyForN3Activity.class, run.current().getClass());
        pickDate(run, R.id.ed_add_member_birthday_n3, 1988, 4, 20);
        assertEquals("1988 / 05 / 20", text(run, R.id.ed_add_member_birthday_n3));
        run.type(R.id.ed_add_member_phone_n3, "0955777888");
        run.type(R.id.ed_add_member_email_n3, "weitian@example.com");
        run.click(R.id.bt_add_member_send_n3);
        assertLoggedInHome(run, "趙未填");
        assertEquals("F", SharePreferencesUtility.getMemberGender(run.current(), SharedFunctions.mMemberGender));
    }

    @Test
    public void profileAnswerThatComesWhileTheScreenIsStoppedIsHandledWhenTheUserComesBack() {
        AppRun run = AppRun.withServer();
        certify(run, "0955777888");
        run.type(R.id.ed_member_login_pw, "1357");
        run.click(R.id.bt_member_login_login);
        pickDate(run, R.id.ed_add_member_birthday_n3, 1988, 4, 20);
        run.type(R.id.ed_add_member_phone_n3, "0955777888");
        run.type(R.id.ed_add_member_email_n3, "weitian@example.com");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        run.current().findViewById(R.id.bt_add_member_send_n3).performClick();
        ActivityController<? extends Activity> n3 = run.started.get(run.started.size() - 1);
        n3.pause().stop(); // the user leaves while the request is still running
        ShadowPausedAsyncTask.overrideExecutor(AppRun.TASKS);
        held.get(0).run(); // the request ends and its answer is broadcast
        n3.restart().resume();
        run.settle();
        assertFalse(((MemberInfoModifyForN3Activity) n3.get()).progressDialog.isShowing());
        assertLoggedInHome(run, "趙未填");
    }

    @Test
    public void registrationStoresTheMemberLogsInAndShowsTheCompletionScreen() {
        AppRun run = AppRun.withServer();
        certify(run, "0977000111");
        run.click(R.id.bt_member_login_add_card);
        assertEquals(AddMemberCardActivity.class, run.current().getClass());
        fillForm(run, "新會員", "2580", "2580");
        run.click(R.id.tv_add_member_policy);
        assertEquals(PolicyRuleActivity.class, run.current().getClass());
        run.click(R.id.bt_policy_rule_back);
        assertEquals(AddMemberCardActivity.class, run.current().getClass());
        ((CheckBox) run.current().findViewById(R.id.cb_already_read)).setChecked(true);
        run.click(R.id.bt_add_member_send);
        assertEquals(CompleteAddMemberActivity.class, run.current().getClass());
        run.settle(Duration.ofSeconds(3));
        assertLoggedInHome(run, "新會員");
    }

    @Test
    public void registrationFormMistakesShowTheirMessageAndSendNothing() {
        AppRun run = AppRun.withServer();
        certify(run, "0977000222");
        run.click(R.id.bt_member_login_add_card);
        Activity form = run.current();
        int shown = ShadowDialog.getShownDialogs().size();
        fillForm(run, "", "2580", "2580");
        ((CheckBox) form.findViewById(R.id.cb_already_read)).setChecked(true);
        run.click(R.id.bt_add_member_send);
        assertEquals(form.getString(R.string.zht_hint_typing_name), ShadowToast.getTextOfLatestToast());

        run.type(R.id.ed_add_member_name, "新會員");
        run.type(R.id.ed_add_member_confirm_pw, "2581");
        run.click(R.id.bt_add_member_send);
        assertEquals(form.getString(R.string.zht_send_add_member_pw_not_the_same_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(run, R.id.ed_add_member_pw));

        run.type(R.id.ed_add_member_pw, "2580");
        run.type(R.id.ed_add_member_confirm_pw, "2580");
        ((CheckBox) form.findViewById(R.id.cb_already_read)).setChecked(false);
        run.click(R.id.bt_add_member_send);
        assertEquals(form.getString(R.string.zht_send_add_member_alread_read_not_correct), ShadowToast.getTextOfLatestToast());

        assertEquals(form, run.current());
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse("a request was sent", d instanceof ProgressDialog);
        }
    }

    @Test
    public void legacyMemberInquiryFindsTheOldCardAndOpensRegistrationPrefilled() {
        AppRun run = AppRun.withServer();
        certify(run, "0966111222");
        run.click(R.id.bt_member_login_old_member_login_kart);
        assertEquals(OldMemberInquiryActivity.class, run.current().getClass());
        run.type(R.id.ed_card_nbr, "A0000001234");
        run.type(R.id.ed_phone, "0966111222");
        run.type(R.id.ed_name, "張舊卡");
        ((CheckBox) run.current().findViewById(R.id.cb_already_read)).setChecked(true);
        ((CheckBox) run.current().findViewById(R.id.cb_already_read_2)).setChecked(true);
        run.click(R.id.bt_confirm);
        assertEquals(AddMemberCardActivity.class, run.current().getClass());
        assertEquals("張舊卡", text(run, R.id.ed_add_member_name));
        assertEquals("0966111222", text(run, R.id.ed_add_member_phone));
        assertEquals("高雄市前鎮區中華五路1號", text(run, R.id.ed_add_member_address));
        assertEquals("oldcard@example.com", text(run, R.id.ed_add_member_email));
    }

    @Test
    public void legacyMemberInquiryShowsTheLoadingDialogUntilTheAnswer() {
        AppRun run = AppRun.withServer();
        certify(run, "0966111222");
        run.click(R.id.bt_member_login_old_member_login_kart);
        OldMemberInquiryActivity inquiry = (OldMemberInquiryActivity) run.current();
        inquiry.ed_card_nbr.setText("A0000001234");
        inquiry.ed_phone.setText("0966111222");
        inquiry.ed_name.setText("張舊卡");
        inquiry.cb_already_read.setChecked(true);
        inquiry.cb_already_read_2.setChecked(true);
        inquiry.bt_confirm.performClick();
        assertTrue("the click waited for the answer", inquiry.progressDialog.isShowing());
        run.settle();
        assertEquals(AddMemberCardActivity.class, run.current().getClass());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndTheNewOneLogsIn() {
        AppRun run = AppRun.withServer();
        certify(run, "0922333444");
        run.click(R.id.tv_member_login_forget_pw);
        assertEquals(RequestPasswordActivity.class, run.current().getClass());
        MemberInfoData.certificationCode = null;
        run.type(R.id.ed_request_pw_phone, "0922333444");
        run.click(R.id.bt_send_certification_code);
        assertEquals(run.current().getString(R.string.text_certification_code_send_success), dialogMessage());
        run.type(R.id.ed_certification_code, MemberInfoData.certificationCode);
        run.type(R.id.ed_new_pw, "8642");
        run.type(R.id.ed_confirm_new_pw, "8642");
        run.click(R.id.bt_request_pw_resend);
        assertEquals(run.current().getString(R.string.text_request_password_success), dialogMessage());
        clickPositive(run);
        assertEquals(MemberLoginActivity.class, run.current().getClass());

        run.type(R.id.ed_member_login_pw, "8642");
        run.click(R.id.bt_member_login_login);
        assertLoggedInHome(run, "陳小華");
    }

    @Test
    public void logoutFromTheSideMenuRestartsTheSplashAsAGuest() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        assertLoggedInHome(run, "王小明");
        int before = run.started.size();
        sideMenu(run, 7);
        clickPositive(run);
        run.settle(Duration.ofSeconds(3));
        assertEquals(FlashPictureActivity.class, run.started.get(before).get().getClass());
        assertEquals(MainActivity.class, run.current().getClass());
        assertFalse(SharePreferencesUtility.getLoginStatus(run.current(), SharedFunctions.mLoginStatus));
        assertFalse(run.screenText(), run.screenText().contains("王小明"));
        assertTrue(run.screenText(), run.screenText().contains("－－"));
    }

    // ------------------------------------------------------------------ steps a user takes

    /** From a fresh install: home as a guest, side menu "login", first-run certification of {@code phone}. */
    private static void certify(AppRun run, String phone) {
        allowSms();
        run.launch();
        sideMenu(run, 1);
        MemberInfoData.certificationCode = null;
        run.type(R.id.ed_app_certification_phone, phone);
        run.click(R.id.bt_app_certification_send);
        run.type(R.id.ed_get_certification_code, MemberInfoData.certificationCode);
        run.click(R.id.bt_get_certification_send);
        assertEquals(MemberLoginActivity.class, run.current().getClass());
    }

    /** The user has allowed the app to read SMS (the certification screen asks for it). */
    private static void allowSms() {
        shadowOf(AppRun.app()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
    }

    private static void fillForm(AppRun run, String name, String pw, String confirm) {
        run.type(R.id.ed_add_member_name, name);
        pickDate(run, R.id.ed_add_member_birthday, 1995, 6, 1);
        run.type(R.id.ed_add_member_address, "台北市 信義區 松仁路1號");
        run.type(R.id.ed_add_member_email, "new@example.com");
        run.type(R.id.ed_add_member_pw, pw);
        run.type(R.id.ed_add_member_confirm_pw, confirm);
    }

    private static void assertLoggedInHome(AppRun run, String name) {
        assertEquals(MainActivity.class, run.current().getClass());
        assertTrue(run.page() instanceof HomeFragment);
        assertTrue(SharePreferencesUtility.getLoginStatus(run.current(), SharedFunctions.mLoginStatus));
        assertTrue(run.screenText(), run.screenText().contains(name));
    }

    private static void sideMenu(AppRun run, int row) {
        run.click(R.id.bt_menu);
        ListView lv = run.current().findViewById(R.id.lv_rbm);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
        run.settle();
    }

    /** Taps a birthday field and picks the date in its picker dialog (month from 0). */
    private static void pickDate(AppRun run, int field, int year, int month, int day) {
        run.click(field);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.picker_add_member_date_picker)).updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
    }


    private static String text(AppRun run, int id) {
        return ((TextView) run.current().findViewById(id)).getText().toString();
    }

    private static String wrong(String code) {
        return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
    }

    private static String dialogText(Dialog d) {
        return String.join(" | ", AppRun.texts(d.getWindow().getDecorView()));
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickPositive(AppRun run) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
    }
}
