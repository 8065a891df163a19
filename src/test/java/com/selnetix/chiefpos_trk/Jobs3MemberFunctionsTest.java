/*
 * Robolectric tests that drive the member-functions grid through the real screens, each starting a
 * fresh app run against the test server from AppRun. Each test calls start() or builds run itself,
 * then reaches a grid item with grid(pos), acts through click, item, type, scan and the dialog
 * helpers, and checks what the screens and dialogs show. Every action helper calls step() so
 * posted work and service answers are processed before the next check, and until() keeps stepping
 * and polling for answers that arrive later. The only shared state is the run field, which every
 * helper reads, so a test must set it before using any helper.
 */
package com.selnetix.chiefpos_trk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.PageFragmentBirthdayGift.BirthdayDetailFragment;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponItemToFriendFragment;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.MoreCouponItemFragment;
import com.selnetix.chiefpos_trk.PageFragmentScanActivityWebView.ScanActivityWebViewFragment;
import com.selnetix.chiefpos_trk.ScannerUtils.FullScannerFragment;
import com.selnetix.chiefpos_trk.ScannerUtils.ScannerActivity;
import com.selnetix.chiefpos_trk.TabFragment.MemberFunctionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

/** The member-functions grid (tab 2), each job run from the start with 0912345678 logged in. */
@RunWith(RobolectricTestRunner.class)
public class Jobs3MemberFunctionsTest {

    /**
     * The app run of the current test; start() or a test's own setup replaces it, and a later
     * launch on the same run (as in giveCouponToFriend and profile) reuses its server.
     */
    private AppRun run;

    /** A reward QR code adds its points once; the same code again is refused with the service's message. */
    @Test
    public void scanRewardQrCode() {
        start();
        // The camera was granted in start(), so grid item 0 opens the scanner at once without a
        // permission prompt.
        grid(0);
        assertEquals(ScannerActivity.class, run.current().getClass());
        scan("QR1,https://test.pos-test.example:7080/reward/R001");
        dialogShows("兌換成功！");
        okDialog();
        grid(0);
        // The same code scanned a second time must be refused, so the service keeps which codes
        // were redeemed.
        scan("QR1,https://test.pos-test.example:7080/reward/R001");
        dialogShows("此活動條碼已兌換過");
        okDialog();
        grid(2); // the points page: 1250 + 20
        until("points", () -> texts().contains("1,270 點"));
    }

    /** A reward QR code whose link is missing after the comma is refused with the service's message. */
    @Test
    public void rewardQrCodeWithoutItsLinkIsRefused() {
        start();
        grid(0);
        // Only the part after the comma is missing here; the test expects the service's refusal,
        // not a crash on the empty link.
        scan("QR1,");
        dialogShows("無效的活動條碼");
    }

    /** A scanned activity code opens the activity page in the browser with the member's card. */
    @Test
    public void scanActivityQrCode() {
        start();
        grid(1);
        assertEquals(ScannerActivity.class, run.current().getClass());
        scan("https://test.pos-test.example:7080/event/ev001.html");
        // run.external holds the intents sent out of the app; polling until it is non-empty waits
        // for the browser to be asked for.
        until("browser", () -> !run.external.isEmpty());
        assertTrue(run.page() instanceof ScanActivityWebViewFragment);
        Intent browser = run.external.get(run.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected link is the scanned one with three query parameters appended; T0232 carries
        // the stored password 1234, the other two are the member's and the merchant's values as
        // the server returns them.
        assertEquals("https://test.pos-test.example:7080/event/ev001.html?T0200=7001002100231&T0232=1234&T4200=TRKHQ000",
                browser.getDataString());
    }

    /** The camera permission granted from the activity-code item opens the scanner in scan-activity mode. */
    @Test
    public void activityCodeScannedAfterTheCameraIsGrantedOpensItsPage() {
        // Built by hand instead of start() because the camera must not be granted yet, so grid
        // item 1 asks for it.
        run = AppRun.withServer().storedMember("0912345678", "1234");
        run.launch();
        step();
        grid(1);
        // The request made by grid(1) is captured so its code and permissions can be fed back
        // unchanged; a made-up request code would not reach the waiting handler.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(run.current()).getLastRequestedPermission();
        // The grant is recorded on the app's shadow first, so a later permission check agrees with
        // the granted result passed to the callback below.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA);
        run.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        step();
        assertEquals(ScannerActivity.class, run.current().getClass());
        scan("https://test.pos-test.example:7080/event/ev001.html");
        until("browser", () -> !run.external.isEmpty());
        assertTrue(run.page() instanceof ScanActivityWebViewFragment);
    }

    /** Valid points, deadline and this month's earn and use rows; the previous month is empty; back to this one. */
    @Test
    public void pointsByMonth() {
        start();
        grid(2);
        // Four rows for this month; the rows named below are three of them, two earning visits and
        // one app redemption that spends 100 points.
        until("points", () -> rows(R.id.lv_check_point_separented).size() == 4);
        assertTrue(texts().contains("1,250 點"));
        // Operator order matters: YEAR + 1 is added as numbers before the string is joined, so
        // year Y expects "Y+1/12/31".
        assertTrue(texts().contains(Calendar.getInstance().get(Calendar.YEAR) + 1 + "/12/31 到期"));
        String rows = String.join(" / ", rows(R.id.lv_check_point_separented));
        // Each row is its cell texts joined by spaces, e.g. store, amount, earned points and used
        // points.
        assertTrue(rows, rows.contains("台北旗艦店 320 +32 0") && rows.contains("台北旗艦店 1,340 +134 0")
                && rows.contains("APP兌換 0 +0 -100"));
        if (Calendar.getInstance().get(Calendar.MONTH) != Calendar.JANUARY) { // the month buttons stay within the year
            click(R.id.bt_check_point_forward_month);
            until("previous month", () -> texts().contains("本月份尚無資料"));
            click(R.id.bt_check_point_backward_month);
            // Requiring "+32" as well as four rows makes sure this month's rows are back, not a
            // stale list of the same size.
            until("this month", () -> rows(R.id.lv_check_point_separented).size() == 4 && texts().contains("+32"));
        }
    }

    /** The N coupons; use now shows the QR; a keyed-in and a scanned write-off code each write a coupon off. */
    @Test
    public void discountCoupons() {
        start();
        grid(3);
        click(R.id.iv_discount);
        // Three coupons are seeded for the member; the positions used below follow the list order.
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() == 3);
        item(list(R.id.lv_discount_coupon), 0); // 滿千折百券: use now
        click(R.id.bt_discount_coupon_item_use);
        // Confirms the "use now" question; the QR dialog opens after it.
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        // The two-second settle lets the shown time move on, so the text reads 04 : 5 followed by
        // any second digit.
        run.settle(Duration.ofSeconds(2));
        String qr = dialogText();
        // The QR dialog text holds the coupon name, the coupon number and the time, joined by " |
        // " in dialogText().
        assertTrue(qr, qr.contains("滿千折百券 | CP202600000001 | 04 : 5"));
        dialogClick(R.id.tv_discount_coupon_item_dialog_pos_btn);
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        // Using a coupon does not remove it, so the list still has three rows.
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() == 3);
        item(list(R.id.lv_discount_coupon), 2); // 櫃位折價券50元: key in
        click(R.id.bt_discount_coupon_key_in);
        // The private type() writes into the newest dialog, which is the key-in dialog opened by
        // the click above.
        type(R.id.ed_qrcode, "STORE9999");
        dialogClick(R.id.tv_pos_btn);
        // A write-off code that matches no store is refused, and the coupon stays.
        dialogShows("無效的核銷條碼(12)");
        okDialog();
        click(R.id.bt_discount_coupon_key_in);
        type(R.id.ed_qrcode, "STORE0002");
        dialogClick(R.id.tv_pos_btn);
        dialogShows("核銷成功");
        okDialog();
        // A valid write-off removes the coupon, leaving two, so the coffee coupon has moved to
        // position 1.
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() == 2);
        item(list(R.id.lv_discount_coupon), 1); // 咖啡買一送一: scan
        click(R.id.bt_discount_coupon_scan);
        // The scan button opens the scanner activity; scan() then hands it the write-off code.
        scan("STORE0001");
        dialogShows("核銷成功");
        okDialog();
        // After the scan the app comes back to MainActivity, and the list must show only the
        // coupon that was never written off.
        until("coupons", () -> run.current() instanceof MainActivity && rows(R.id.lv_discount_coupon).size() == 1);
        assertTrue(rows(R.id.lv_discount_coupon).get(0).startsWith("滿千折百券"));
    }

    /** The free list and a point range; exchanging 2 spends 2 x 30 points and adds 2 coupons. */
    @Test
    public void moreCoupons() {
        start();
        grid(3);
        click(R.id.iv_discount);
        click(R.id.bt_discount_coupon_more);
        click(R.id.bt_free_discount_coupon);
        until("free list", () -> rows(R.id.lv_free_discount_coupon).size() > 0);
        String free = String.join(" / ", rows(R.id.lv_free_discount_coupon));
        // The free list must not include the paid coffee-bean coupon, which is listed under the
        // point ranges instead.
        assertTrue(free, free.contains("免費環保紙袋") && free.contains("停車一小時券") && !free.contains("精品咖啡豆"));
        click(R.id.bt_not_free_discount_coupon);
        // The point-range grid's first cell is the lowest range.
        item(list(R.id.gv_choose_not_free_discount_coupon), 0); // 1～49 點
        until("1-49 points", () -> rows(R.id.lv_not_free_discount_coupon).size() > 0);
        assertTrue(rows(R.id.lv_not_free_discount_coupon).get(0).startsWith("精品咖啡豆兌換券"));
        item(list(R.id.lv_not_free_discount_coupon), 0);
        // One tap on plus raises the count from 1 to 2.
        click(R.id.bt_discount_coupon_item_exchange_number_plus);
        click(R.id.bt_discount_coupon_item_exchange);
        // The confirmation dialog shows the chosen count before anything is spent.
        dialogShows("兌換數量：2");
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        dialogShows("兌換成功");
        dialogClick(R.id.tv_birthday_gift_exchange_pos_btn);
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() > 0);
        // Each exchanged coupon appears as its own row ending in a count of one, so two rows are
        // expected, not one row of two.
        long added = rows(R.id.lv_discount_coupon).stream().filter(r -> r.startsWith("精品咖啡豆兌換券") && r.endsWith("1張")).count();
        assertEquals(2, added);
        grid(2);
        // 2 coupons at 30 points each spend 60 of the starting 1250, leaving 1190.
        until("points", () -> texts().contains("1,190 點"));
    }

    /** A confirmed exchange leaves the click at once and shows the loading dialog until the service answers. */
    @Test
    public void exchangeShowsTheLoadingDialogUntilTheAnswer() {
        start();
        grid(3);
        click(R.id.iv_discount);
        click(R.id.bt_discount_coupon_more);
        click(R.id.bt_not_free_discount_coupon);
        item(list(R.id.gv_choose_not_free_discount_coupon), 0);
        until("1-49 points", () -> rows(R.id.lv_not_free_discount_coupon).size() > 0);
        item(list(R.id.lv_not_free_discount_coupon), 0);
        // The page is captured before the exchange, because run.page() may move on once the answer
        // arrives.
        MoreCouponItemFragment page = (MoreCouponItemFragment) run.page();
        click(R.id.bt_discount_coupon_item_exchange);
        // Clicked without step(), so the service answer has not been processed yet and the loading
        // dialog must already be up.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn).performClick();
        // progressDialog is read straight from the fragment, so it must be reachable from this
        // package.
        assertTrue("the click waited for the answer", page.progressDialog.isShowing());
        dialogShows("兌換成功");
    }

    /** The GY009 tickets; using 2 of 2 shows the ticket's QR with the count used and left. */
    @Test
    public void tickets() {
        start();
        grid(3);
        click(R.id.iv_tickets_2);
        until("tickets", () -> rows(R.id.lv_discount_coupon).size() > 0);
        // The ticket tab shows only the tickets of that type, here exactly one row.
        assertEquals(1, rows(R.id.lv_discount_coupon).size());
        assertTrue(rows(R.id.lv_discount_coupon).get(0).startsWith("摩天輪搭乘券"));
        item(list(R.id.lv_discount_coupon), 0);
        click(R.id.bt_discount_coupon_item_exchange_number_plus);
        click(R.id.bt_discount_coupon_item_exchange_number_plus); // stays at the 2 the member has
        click(R.id.bt_discount_coupon_item_use);
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        String qr = dialogText();
        // The QR text joins ticket number, ticket type, member number and used count with "=", so
        // 2 appears as the used count.
        assertTrue(qr, qr.contains("TK202600000002=GY009=7001002100231=2="));
        assertTrue(qr, qr.contains("您本次使用張數為2張\n使用後剩餘0張"));
    }

    /** An unknown phone shows the hint; the friend found by phone receives the coupon. */
    @Test
    public void giveCouponToFriend() {
        start();
        grid(3);
        click(R.id.iv_discount);
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() == 3);
        // Position 0 is the coupon that may be given; another coupon may not offer the give
        // button.
        item(list(R.id.lv_discount_coupon), 0); // 滿千折百券, may be given
        click(R.id.bt_discount_coupon_item_to_friend);
        // The private type() looks only in the newest dialog; these fields are typed through
        // run.type instead.
        run.type(R.id.ed_to_friend_phone, "0999000111");
        click(R.id.bt_discount_coupon_item_yes_to_friend);
        dialogShows("查無此手機號碼的會員，請確認後再試");
        okDialog();
        // A failed lookup keeps the member on the give page so the number can be typed again.
        assertTrue(run.page() instanceof DiscountCouponItemToFriendFragment);
        run.type(R.id.ed_to_friend_phone, "0922333444");
        click(R.id.bt_discount_coupon_item_yes_to_friend);
        // The friend row is its cell texts joined by spaces: name, gender and phone.
        assertEquals("陳小華 女 0922333444", rows(R.id.lv_friendList).get(0));
        item(list(R.id.lv_friendList), 0);
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        dialogShows("轉贈成功！");
        okDialog();
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() == 2);
        // The given coupon leaves the giver's list; the other two stay.
        assertTrue(rows(R.id.lv_discount_coupon).stream().noneMatch(r -> r.startsWith("滿千折百券")));
        // Switching the stored member and launching again on the same run logs the friend in
        // against the same server state.
        run.storedMember("0922333444", "5678"); // the friend starts the app
        run.launch();
        grid(3);
        click(R.id.iv_discount);
        // The friend had no coupons before, so exactly one row proves the gift arrived.
        until("friend's coupons", () -> rows(R.id.lv_discount_coupon).size() == 1);
        assertTrue(rows(R.id.lv_discount_coupon).get(0).startsWith("滿千折百券"));
    }

    /** The friend lookup leaves the click at once and shows the loading dialog until the friends are listed. */
    @Test
    public void friendLookupShowsTheLoadingDialogUntilTheAnswer() {
        start();
        grid(3);
        click(R.id.iv_discount);
        until("coupons", () -> rows(R.id.lv_discount_coupon).size() == 3);
        item(list(R.id.lv_discount_coupon), 0);
        click(R.id.bt_discount_coupon_item_to_friend);
        DiscountCouponItemToFriendFragment page = (DiscountCouponItemToFriendFragment) run.page();
        run.type(R.id.ed_to_friend_phone, "0922333444");
        // performClick without step(), so the loading dialog is checked before the lookup's answer
        // is processed.
        run.current().findViewById(R.id.bt_discount_coupon_item_yes_to_friend).performClick();
        assertTrue("the click waited for the answer", page.progressDialog.isShowing());
        // Both conditions are needed: the list filled and the loading dialog closed once the
        // answer was handled.
        until("friends", () -> rows(R.id.lv_friendList).size() == 1 && !page.progressDialog.isShowing());
    }

    /** Receipts of the period, a receipt's items and points, a rating, and a scanned receipt number. */
    @Test
    public void receipts() {
        start();
        grid(4);
        // Two receipts fall within the shown period for the seed member.
        until("receipts", () -> rows(R.id.lv_receipt_detail).size() == 2);
        item(list(R.id.lv_receipt_detail), 0);
        until("receipt", () -> rows(R.id.lv_receipt_detail_item).size() > 0);
        String detail = String.join(" | ", rows(R.id.lv_receipt_detail_item));
        // The receipt number is in the page header, read through texts(); items, payment and
        // points come from the item rows.
        assertTrue(detail, texts().contains("AB10000001") && detail.contains("咖啡拿鐵 2") && detail.contains("起司蛋糕 1")
                && detail.contains("現金 200") && detail.contains("獲得點數 32 點"));
        // The fifth rating button gives the top rating and brings up the thanks dialog.
        click(R.id.bt_receipt_detail_item_sd_5);
        dialogShows("感謝您的評分！");
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        // The tab is reopened so the receipt list is loaded again before the update button is
        // clicked.
        grid(4);
        click(R.id.bt_receipt_detail_update);
        scan("XY20260001");
        dialogShows("發票登錄成功，獲得 50 點");
        okDialog();
        grid(4);
        // The scanned receipt is added as a third row, at position 2.
        until("receipts", () -> rows(R.id.lv_receipt_detail).size() == 3);
        item(list(R.id.lv_receipt_detail), 2);
        until("receipt", () -> rows(R.id.lv_receipt_detail_item).size() > 0);
        String added = String.join(" | ", rows(R.id.lv_receipt_detail_item));
        // The running total is 1250 starting points plus the 50 from this receipt, giving 1300.
        assertTrue(added, texts().contains("XY20260001") && added.contains("獲得點數 50 點") && added.contains("累積點數 1,300 點"));
    }

    /** A receipt scanned after the scanner was last opened in scan-activity mode still adds its points. */
    @Test
    public void receiptScanAfterActivityScanner() {
        start();
        grid(1); // the scanner in scan-activity mode, left with Back
        // Back leaves the scanner while it is still set to scan-activity mode; the receipt scan
        // after it must not be handled as an activity code.
        run.current().onBackPressed();
        step();
        grid(4);
        click(R.id.bt_receipt_detail_update);
        scan("XY20260002");
        dialogShows("發票登錄成功，獲得 200 點");
    }

    /** Address, e-mail and password changed, kept by the service and shown; the photo button opens the upload page. */
    @Test
    public void profile() {
        start();
        grid(5);
        run.type(R.id.ed_modify_member_info_address, "台北市大安區復興南路1號");
        run.type(R.id.ed_modify_member_info_email, "ming@example.com");
        run.type(R.id.ed_modify_member_info_old_pw, "1234");
        run.type(R.id.ed_modify_member_info_new_pw, "4321");
        run.type(R.id.ed_modify_member_info_confirm_new_pw, "4321");
        click(R.id.bt_modify_member_info_send);
        // String.valueOf turns a missing toast into "null", so the check keeps polling instead of
        // failing on a null.
        until("saved", () -> "會員資料修改成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        grid(5);
        // Reopening the tab reloads the profile, so the new values must come back from the
        // service.
        assertTrue(texts().contains("台北市大安區復興南路1號") && texts().contains("ming@example.com"));
        click(R.id.bt_profile_upload);
        WebView page = run.current().findViewById(R.id.wv_member_profile_upload);
        // The upload page loads the member and merchant identifiers as query parameters; this link
        // starts with http, unlike the https links scanned above.
        assertEquals("http://test.pos-test.example:7080/member/photo.html?MEMBER_ID=M100231&MERCHANT_ID=TRKHQ000",
                shadowOf(page).getLastLoadedUrl());
        // The password was changed to 4321, so logging in again with 1234 must be refused.
        run.storedMember("0912345678", "1234"); // the old password no longer logs in
        run.launch();
        dialogShows("帳號或密碼錯誤(55)");
    }

    /** The gift list, a multiple gift's choices, redeeming one: it leaves the choices and joins the coupons. */
    @Test
    public void birthdayGifts() {
        start();
        grid(6);
        until("gifts", () -> rows(R.id.lv_birthday_gift).size() == 3);
        // Position 2 is the gift with several choices; opening it replaces the list with those
        // choices.
        assertTrue(rows(R.id.lv_birthday_gift).get(2).startsWith("生日任選禮"));
        item(list(R.id.lv_birthday_gift), 2);
        until("choices", () -> rows(R.id.lv_birthday_gift).size() == 2);
        assertTrue(texts().contains("生日任選禮"));
        assertTrue(rows(R.id.lv_birthday_gift).get(0).startsWith("生日電影票"));
        assertTrue(rows(R.id.lv_birthday_gift).get(1).startsWith("生日下午茶券"));
        item(list(R.id.lv_birthday_gift), 0);
        // The detail page of the first choice shows its description.
        assertTrue(texts().contains("電影票一張"));
        click(R.id.bt_birthday_item_use);
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        dialogShows("兌換成功！");
        dialogClick(R.id.tv_birthday_gift_exchange_pos_btn);
        grid(6);
        until("gifts", () -> rows(R.id.lv_birthday_gift).size() == 3);
        item(list(R.id.lv_birthday_gift), 2);
        // The redeemed choice leaves the choice list, leaving one.
        until("choices", () -> rows(R.id.lv_birthday_gift).size() == 1);
        assertTrue(rows(R.id.lv_birthday_gift).get(0).startsWith("生日下午茶券"));
        grid(3);
        click(R.id.iv_discount);
        // The redeemed gift joins the member's coupons; anyMatch is used because its position in
        // the list is not fixed.
        until("coupons", () -> rows(R.id.lv_discount_coupon).stream().anyMatch(r -> r.startsWith("生日電影票")));
    }

    /** A confirmed gift exchange leaves the click at once and shows the loading dialog until the service answers. */
    @Test
    public void giftExchangeShowsTheLoadingDialogUntilTheAnswer() {
        start();
        grid(6);
        until("gifts", () -> rows(R.id.lv_birthday_gift).size() == 3);
        item(list(R.id.lv_birthday_gift), 2);
        until("choices", () -> rows(R.id.lv_birthday_gift).size() == 2);
        item(list(R.id.lv_birthday_gift), 0);
        // The page is captured before the click because run.page() may change once the answer
        // arrives.
        BirthdayDetailFragment page = (BirthdayDetailFragment) run.page();
        click(R.id.bt_birthday_item_use);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn).performClick();
        // This fragment names its loading dialog progressDialog1, unlike the two other
        // loading-dialog tests.
        assertTrue("the click waited for the answer", page.progressDialog1.isShowing());
        dialogShows("兌換成功！");
    }

    // ------------------------------------------------------------------ helpers

    /** From the program's start with the seed member stored, so the splash logs in. */
    private void start() {
        // The seed member's number and password are stored before launch, so the splash logs in
        // without typing.
        run = AppRun.withServer().storedMember("0912345678", "1234");
        // Granting the camera before launch lets grid items 0 and 1 open the scanner directly.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA);
        run.launch();
        step();
        // Ends on MainActivity after the splash, so every test starts from the main screen.
        assertEquals(MainActivity.class, run.current().getClass());
    }

    /** Tab 2 (member functions), then the grid item at pos once the grid has loaded. */
    private void grid(int pos) {
        run.settle(Duration.ofMillis(1100)); // the tab bar drops clicks within 1 s of the last
        step();
        click(R.id.bt_tab_2);
        // The tab may not switch at once, so the loop waits until the grid fragment has its grid
        // and that grid has an adapter; reading gv_list earlier would fail on null.
        until("grid loaded", () -> run.page() instanceof MemberFunctionsFragment
                && ((MemberFunctionsFragment) run.page()).gv_list != null
                && ((MemberFunctionsFragment) run.page()).gv_list.getAdapter() != null);
        item(((MemberFunctionsFragment) run.page()).gv_list, pos);
    }

    /**
     * Simulates a tap on row pos: the row view is built by the adapter with no view to recycle,
     * then the item-click listener gets that view, position and the adapter's id, and step() lets
     * the listener's work run.
     */
    private void item(AdapterView<?> list, int pos) {
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        step();
    }

    /** A decoded code handed over by the scanner's camera view. */
    private void scan(String text) {
        // The scanner fragment is looked up in the current activity, so the scanner activity must
        // be in front; any other activity fails the cast or returns null.
        FullScannerFragment f = (FullScannerFragment) ((FragmentActivity) run.current())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_full_scanner);
        // deliverResult reports whether the camera view accepted the result; false fails the test
        // with "camera not live" instead of the scan being lost unnoticed.
        assertTrue("camera not live", f.mScannerView.deliverResult(new Result(text, BarcodeFormat.QRCODE)));
        step();
    }

    /**
     * Clicks a view of the current activity and steps; a missing id fails with the view's resource
     * name instead of a NullPointerException.
     */
    private void click(int id) {
        View v = run.current().findViewById(id);
        if (v == null) throw new AssertionError("no view " + run.current().getResources().getResourceEntryName(id));
        v.performClick();
        step();
    }

    /**
     * One settle of the app run; every action helper ends with it so the effects of a click are in
     * place before the next check.
     */
    private void step() {
        run.settle();
    }

    /**
     * All texts on the current activity's window, including the page header outside any list.
     */
    private List<String> texts() {
        return AppRun.texts(run.current().getWindow().getDecorView());
    }

    private AdapterView<?> list(int id) {
        return (AdapterView<?>) run.current().findViewById(id);
    }

    /**
     * Each adapter row becomes one string of its texts joined by spaces; a missing list or adapter
     * gives an empty list, so the size checks inside until() keep polling instead of throwing.
     */
    private List<String> rows(int id) {
        List<String> out = new ArrayList<>();
        AdapterView<?> l = list(id);
        if (l == null || l.getAdapter() == null) return out;
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(String.join(" ", AppRun.texts(l.getAdapter().getView(i, null, l))));
        return out;
    }

    /** Clicks a view of the newest dialog's own layout. */
    private void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        step();
    }

    /**
     * Sets the text without clicking or stepping; the following dialogClick sends it.
     */
    private void type(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /**
     * Presses the positive button of the newest dialog, which must be a support AlertDialog; a
     * custom Dialog fails the cast.
     */
    private void okDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
    }

    /**
     * Texts of the newest dialog joined by " | "; returns "" when there is no dialog or it is
     * closed, so dialogShows keeps waiting for a new one.
     */
    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        return String.join(" | ", AppRun.texts(d.getWindow().getDecorView()));
    }

    /**
     * Polls until the open dialog contains text, failing after the timeout of until().
     */
    private void dialogShows(String text) {
        until("a dialog with " + text, () -> dialogText().contains(text));
    }

    /**
     * Polls done every 50 ms with a step() in between, giving up after 15 000 ms with the screen
     * and dialog texts in the message; an interrupt only sets the flag again and polling goes on
     * until done or the deadline.
     */
    private void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + run.screenText() + "; dialog: " + dialogText());
            step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
