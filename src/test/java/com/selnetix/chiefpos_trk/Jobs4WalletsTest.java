/*
 * Walks a logged-in member through the three wallet tiles and the member-card route to the voucher
 * wallet. It checks balances, paying with the pay password and the QR it shows, month histories,
 * top-up and info web pages, the pay password's set, change and reset, and coin transfers to a
 * friend. Every test first builds an AppRun with launchedAs or withServer, and most steps go
 * through the AppRun. The small helpers near the end act on the current activity or the latest
 * dialog and then call settle, so each assertion reads the screen the action left behind. Arrays
 * indexed by i or w line up with TILES, so index 0 is always the EW01 tile and index 2 the EW17
 * tile.
 */
package com.selnetix.chiefpos_trk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.PageFragmentEWallet.EWalletFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWallet.EWalletPasswordSettingFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletCoin.EWalletCoinFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletCoin.EWalletCoinMemberInquiryForTransferFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletCoin.EWalletCoinPasswordModifyFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher.EWalletVoucherFragment;
import com.selnetix.chiefpos_trk.TabFragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import posservice.PosServer;

/** The three wallets (EW01 tile 1, EW10 tile 2, EW17 tile 5 and the member card). */
@RunWith(RobolectricTestRunner.class)
public class Jobs4WalletsTest {
    /**
     * The order here is the index order that every per-wallet array in the tests follows, such as
     * shown, codes, rows, urls and views.
     */
    private static final int[] TILES = {R.id.lo_phase_1, R.id.lo_phase_2, R.id.lo_phase_5};
    /**
     * The card number the service returns for member 0912345678; the QR text and the top-up query
     * strings must carry it.
     */
    private static final String CARD = "7001002100231";

    @Test
    public void eachWalletShowsItsBalanceFromTheService() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        String[] shown = {"1500 元", "300 枚", "200 元"};
        // Each pass opens one wallet, reads its balance and backs out to home, so the next tile
        // click starts from the same screen.
        for (int i = 0; i < TILES.length; i++) {
            run.click(TILES[i]);
            assertEquals(shown[i], balance(run));
            back(run);
        }
        // The member card's voucher icon must reach the same EW17 page as tile 5, so it shows the
        // same 200 balance.
        run.click(R.id.bt_member_card);
        run.click(R.id.iv_member_barcode_trk_coin);
        assertTrue(run.page() instanceof EWalletVoucherFragment);
        assertEquals("200 元", balance(run));
    }

    @Test
    public void payChecksThePayPasswordAtTheServiceThenShowsTheQrWithItsCountdown() throws Exception {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        Settings.System.putInt(AppRun.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        String[] codes = {"EW01", "EW10", "EW17"};
        Dialog qr = null;
        for (int i = 0; i < TILES.length; i++) {
            run.click(TILES[i]);
            pay(run, "654321");
            // The wrong password 654321 must come back from the service as error 55, and ok must
            // close that dialog before the right password is tried.
            assertEquals("發生錯誤|支付密碼錯誤(55)|確定", dialogText());
            ok(run);
            pay(run, "123456");
            qr = ShadowDialog.getLatestDialog();
            assertTrue(qr.isShowing());
            // The decoded QR must hold two entries, each with the card followed by four digits and
            // the 20991231 date, and then the wallet's own code from codes[i].
            assertTrue(qr(qr).matches("C120=" + CARD + "\\d{4}=20991231=;C000=" + CARD + "\\d{4}=20991231=;W100=" + codes[i] + "=="));
            // The countdown must start at 04 or 05 minutes. dialogText is passed as the message so
            // that a mismatch prints the whole dialog.
            assertTrue(dialogText(), dialogText().matches("測試環境\\|.+\\|0[45] 分 \\d\\d 秒\\|離開"));
            // While the QR is up the window runs at full brightness (1.0), whatever the system
            // setting is.
            assertEquals(1.0f, run.current().getWindow().getAttributes().screenBrightness, 0f);
            // Leaving the QR puts back the system brightness (0-255) as a window fraction.
            qr.findViewById(R.id.tv_ewallet_pay_qrcode_dialog_pos_btn).performClick();
            assertEquals(120 / 255f, run.current().getWindow().getAttributes().screenBrightness, 1e-6f);
            if (i < TILES.length - 1) {
                back(run);
            }
        }
        pay(run, "123456");
        qr = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        run.settle();
        assertEquals("QR CODE已逾時，請重新開啟", ((TextView) qr.findViewById(R.id.tv_ewallet_pay_timer)).getText().toString());
        assertEquals(View.GONE, qr.findViewById(R.id.iv_ewallet_pay_qrcode).getVisibility());
    }

    /** Leaving the wallet in the QR's last second: the timeout step finds no page and does nothing. */
    @Test
    public void leavingAsThePayQrRunsOutIsQuiet() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        for (int tile : TILES) {
            run.click(tile);
            pay(run, "123456");
            TextView timer = ShadowDialog.getLatestDialog().findViewById(R.id.tv_ewallet_pay_timer);
            // The QR is advanced in 100 ms steps until it reads 00:00, capped at 4000 steps, which
            // is 400 s, more than the five-minute start, so the loop ends at the last second
            // rather than after it.
            for (int i = 0; i < 4000 && !timer.getText().toString().equals("00 分 00 秒"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals("00 分 00 秒", timer.getText().toString());
            // The wallet is left at 00:00; the two seconds that follow let the pending timeout
            // step run with no wallet page showing, and home must still be the page.
            back(run);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            run.settle();
            assertTrue(run.page() instanceof HomeFragment);
        }
    }

    /** The service answers P1 for a pay password it wants changed: the reminder leads to the change page. */
    @Test
    public void payPasswordTheServiceWantsChangedOpensTheChangePage() {
        // This member's pay password 778899 is one the service answers with P1, so ok must route
        // to the coin password change page instead of a QR.
        AppRun run = AppRun.launchedAs("0977888999", "1122");
        run.click(R.id.lo_phase_2);
        pay(run, "778899");
        assertEquals("提醒|請先變更支付密碼(P1)|確定", dialogText());
        ok(run);
        assertTrue(run.page() instanceof EWalletCoinPasswordModifyFragment);
    }

    @Test
    public void historiesByMonthShowOnlyTheWalletsOwnRows() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        int[] icons = {R.id.iv_member_ewallet_obtain, R.id.iv_member_ewallet_use};
        int[] previous = {R.id.bt_ewallet_obtain_history_forward_month, R.id.bt_ewallet_usage_history_forward_month};
        // rows[w][h] is the one row the wallet w shows for history h, where 0 is obtain and 1 is
        // use; null means the month has no row, as with EW17's use history.
        String[][] rows = {{"服務台儲值 | 1,000", "台北旗艦店 | 120"}, {"遊戲中心 | 350", "遊戲中心 | 50"}, {"會員活動 | 200", null}};
        // These are all the shop names across the three wallets, so each screen can be checked for
        // leaking another wallet's rows.
        String all = "服務台儲值 台北旗艦店 遊戲中心 會員活動";
        Calendar month = Calendar.getInstance();
        String thisMonth = label(month);
        if (month.get(Calendar.MONTH) != Calendar.JANUARY) {
            month.add(Calendar.MONTH, -1); // the app steps back within the year only
        }
        String lastMonth = label(month);
        for (int w = 0; w < TILES.length; w++) {
            run.click(TILES[w]);
            for (int h = 0; h < icons.length; h++) {
                run.click(icons[h]);
                String screen = run.screenText();
                assertTrue(screen, screen.contains(thisMonth));
                String own = rows[w][h];
                // The no-data text must appear exactly when the wallet has no row for this
                // history.
                assertEquals(screen, own == null, screen.contains("本月查無資料"));
                for (String shop : all.split(" ")) {
                    // A shop name may appear only when it starts this wallet's own row. For
                    // example, wallet 1's use history may show 遊戲中心 but none of the other three
                    // names.
                    assertEquals(screen, own != null && own.startsWith(shop), screen.contains(shop));
                }
                if (own != null) {
                    assertTrue(screen, screen.contains(own));
                }
                run.click(previous[h]);
                screen = run.screenText();
                assertTrue(screen, screen.contains(lastMonth));
                // For example, in May lastMonth is April and every list must read no-data; in
                // January it is the same month, so no-data appears only where own is null.
                assertEquals(screen, own == null || !lastMonth.equals(thisMonth), screen.contains("本月查無資料"));
                back(run);
            }
            back(run);
        }
    }

    @Test
    public void topUpPagesOpenTheAppDataAddressWithTheMembersCard() {
        // The server is set up before launch so that the app data fetched at start-up already
        // carries the APP51 address set on the next line.
        AppRun run = AppRun.withServer().storedMember("0912345678", "1234");
        PosServer.set("APP51", "http://test.pos-test.example:7080/ewallet/coin-deposit.aspx?shop=game");
        run.launch();
        // This is the member query the top-up pages must receive: the card, the login password and
        // a fixed store code.
        String member = "T0200=" + CARD + "&T0232=1234&T4200=TRKHQ000";
        String[] urls = {"http://test.pos-test.example:7080/ewallet/deposit.html?" + member,
                "http://test.pos-test.example:7080/ewallet/coin-deposit.aspx?shop=game&" + member};
        for (int i = 0; i < urls.length; i++) {
            run.click(TILES[i]);
            run.click(R.id.iv_member_ewallet_deposit);
            assertEquals(urls[i], loaded(run, R.id.wv_ewallet_deposit));
            back(run);
            // Two backs are needed: one leaves the top-up web page and one leaves the wallet page,
            // which returns to home for the next tile.
            back(run);
        }
        // A password with URL symbols reaches the page whole.
        SharePreferencesUtility.setMemberLoginPw(AppRun.app(), SharedFunctions.mMemberLoginPw, "12#3+4");
        run.click(TILES[0]);
        run.click(R.id.iv_member_ewallet_deposit);
        // getQueryParameter decodes the query, so 12#3+4 comes back whole only if # and + were
        // percent-encoded. A bare # would end the query, and a bare + would read as a space.
        assertEquals("12#3+4", Uri.parse(loaded(run, R.id.wv_ewallet_deposit)).getQueryParameter("T0232"));
    }

    @Test
    public void coinTopUpPageOpensBeforeTheAppDataArrives() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        run.click(R.id.lo_phase_2);
        // The app data's coin top-up address is cleared, so the page cannot use it and must rely
        // on app data that arrives later.
        AppData.app51 = "";
        run.current().findViewById(R.id.iv_member_ewallet_deposit).performClick();
        run.main().getSupportFragmentManager().executePendingTransactions();
        assertNull("opening the page waited for the app data", loaded(run, R.id.wv_ewallet_deposit));
        run.settle();
        // After settle, the coin wallet's top-up page loads the coin-deposit.html address with the
        // same member query as the other top-up pages.
        assertEquals("http://test.pos-test.example:7080/ewallet/coin-deposit.html?T0200=" + CARD + "&T0232=1234&T4200=TRKHQ000",
                loaded(run, R.id.wv_ewallet_deposit));
    }

    @Test
    public void infoPagesOpenTheAppDataAddresses() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        String[] urls = {"ewallet/info.html", "ewallet/coin.html", "ewallet/voucher.html"};
        // The EW01 and EW10 info pages share one web view id, while the EW17 (voucher) info page
        // has its own.
        int[] views = {R.id.wv_ewallet_info, R.id.wv_ewallet_info, R.id.wv_ewallet_voucher_info};
        for (int i = 0; i < TILES.length; i++) {
            run.click(TILES[i]);
            run.click(R.id.iv_member_ewallet_info);
            assertEquals("http://test.pos-test.example:7080/" + urls[i], loaded(run, views[i]));
            back(run);
            back(run);
        }
    }

    /** Set on EW01 (pay without one), change on EW10, reset by SMS code on EW17; pay then takes the last one. */
    @Test
    public void payPasswordIsSetChangedAndResetAtTheService() {
        AppRun run = AppRun.launchedAs("0922333444", "5678");
        run.click(R.id.lo_phase_1);
        run.click(R.id.iv_member_ewallet_pay);
        assertTrue(run.page() instanceof EWalletPasswordSettingFragment);
        // This member has no pay password yet, so tapping the pay icon on EW01 opens the setting
        // page instead of the password dialog.
        run.type(R.id.ed_ewallet_pay_password_setting_pw, "246810");
        run.type(R.id.ed_ewallet_pay_password_setting_comfirm_pw, "246810");
        run.click(R.id.bt_ewallet_pay_password_setting_confirm);
        assertEquals("提醒|支付密碼設定成功|確定", dialogText());
        ok(run);
        assertTrue(run.page() instanceof EWalletFragment);
        back(run);

        run.click(R.id.lo_phase_2);
        run.click(R.id.iv_member_ewallet_password_modify);
        run.click(R.id.tv_ewallet_pay_password_modify_pw);
        run.type(R.id.ed_ewallet_pay_password_modify_old_pw, "246810");
        run.type(R.id.ed_ewallet_pay_password_modify_new_pw, "135790");
        run.type(R.id.ed_ewallet_pay_password_modify_comfirm_new_pw, "135790");
        run.click(R.id.bt_ewallet_pay_password_modify_confirm);
        assertEquals("提醒|支付密碼修改成功|確定", dialogText());
        ok(run);
        back(run);
        back(run);

        run.click(R.id.lo_phase_5);
        run.click(R.id.iv_member_ewallet_password_modify);
        run.type(R.id.ed_request_pw_phone, "0922333444");
        MemberInfoData.certificationCode = null;
        run.click(R.id.bt_send_certification_code);
        assertEquals("提醒|驗證碼已發送，請留意手機簡訊。|我知道了", dialogText());
        ok(run);
        run.type(R.id.ed_certification_code, MemberInfoData.certificationCode);
        run.type(R.id.ed_new_pw, "112233");
        run.type(R.id.ed_confirm_new_pw, "112233");
        run.click(R.id.bt_ewallet_pay_request_password_confirm);
        assertEquals("提醒|支付密碼重設成功|確定", dialogText());
        ok(run);
        assertTrue(run.page() instanceof EWalletVoucherFragment);
        back(run);

        run.click(R.id.lo_phase_1);
        // The password changed on EW10 and then reset on EW17 is tested on EW01, so all three
        // wallets share one pay password at the service.
        pay(run, "135790");
        assertEquals("發生錯誤|支付密碼錯誤(55)|確定", dialogText());
        ok(run);
        pay(run, "112233");
        assertTrue(dialogText(), dialogText().startsWith("測試環境|"));
    }

    /** A reset the service refuses closes the loading dialog with its error. */
    @Test
    public void payPasswordResetTheServiceRefusesLeavesNoLoadingDialog() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        for (int tile : TILES) {
            run.click(tile);
            run.click(R.id.iv_member_ewallet_password_modify);
            run.type(R.id.ed_request_pw_phone, "0922333444");
            run.type(R.id.ed_certification_code, "000000");
            run.type(R.id.ed_new_pw, "112233");
            run.type(R.id.ed_confirm_new_pw, "112233");
            run.click(R.id.bt_ewallet_pay_request_password_confirm);
            assertTrue(dialogText(), dialogText().startsWith("發生錯誤|"));
            ok(run);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Any ProgressDialog ever shown must be closed once the error has been dismissed;
                // other dialog types are ignored.
                assertTrue("loading dialog still shown", !(d instanceof android.app.ProgressDialog) || !d.isShowing());
            }
            back(run);
            back(run);
        }
    }

    @Test
    public void coinsGoToAFriendFoundByPhone() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        run.click(R.id.lo_phase_2);
        run.click(R.id.iv_member_ewallet_transfer);
        run.type(R.id.ed_to_friend_phone, "0922333444");
        run.click(R.id.bt_search);
        assertTrue(run.screenText(), run.screenText().contains("陳小華 | 女 | 0922333444"));
        // Clicking row 0 of the search results picks the friend and opens the transfer dialog that
        // asks for the amount and the pay password.
        shadowOf((ListView) run.current().findViewById(R.id.lv_ewallet_friend_list)).performItemClick(0);
        run.settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains("確定要轉贈給以下會員嗎？|陳小華 0922333444"));
        ((EditText) ask.findViewById(R.id.ed_please_input_coin_number)).setText("30");
        ((EditText) ask.findViewById(R.id.ed_please_input_pay_password)).setText("123456");
        ask.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn).performClick();
        run.settle();
        assertEquals("恭喜|轉贈成功！|確定", dialogText());
        ok(run);
        assertTrue(run.page() instanceof EWalletCoinFragment);
        // The sender's coin balance drops by the 30 sent, from 300 to 270.
        assertEquals("270 枚", balance(run));

        // The friend opens the app on their phone.
        run.current().finish();
        run.settle();
        // The same AppRun is reused with the friend's stored login, so a new launch logs in as
        // 0922333444 and reads the friend's coin balance after the transfer.
        run.storedMember("0922333444", "5678").launch();
        run.click(R.id.lo_phase_2);
        assertEquals("50 枚", balance(run));
    }

    @Test
    public void coinFriendSearchShowsTheLoadingDialogUntilTheAnswer() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        run.click(R.id.lo_phase_2);
        run.click(R.id.iv_member_ewallet_transfer);
        EWalletCoinMemberInquiryForTransferFragment page = (EWalletCoinMemberInquiryForTransferFragment) run.page();
        run.type(R.id.ed_to_friend_phone, "0922333444");
        run.current().findViewById(R.id.bt_search).performClick();
        // The progress dialog is read before settle, so it must already be showing when
        // performClick returns.
        assertTrue("the click waited for the answer", page.progressDialog.isShowing());
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("陳小華 | 女 | 0922333444"));
    }

    @Test
    public void coinTransferConfirmReturnsBeforeTheAnswer() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        run.click(R.id.lo_phase_2);
        run.click(R.id.iv_member_ewallet_transfer);
        run.type(R.id.ed_to_friend_phone, "0922333444");
        run.click(R.id.bt_search);
        shadowOf((ListView) run.current().findViewById(R.id.lv_ewallet_friend_list)).performItemClick(0);
        run.settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.ed_please_input_coin_number)).setText("30");
        ((EditText) ask.findViewById(R.id.ed_please_input_pay_password)).setText("123456");
        ask.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn).performClick();
        // performClick is used without settle, so if the click had waited for the service, a
        // result dialog would have replaced ask as the latest dialog.
        assertSame("the click waited for the answer", ask, ShadowDialog.getLatestDialog());
        run.settle();
        assertEquals("恭喜|轉贈成功！|確定", dialogText());
    }

    private static String balance(AppRun run) {
        // The balance is read from the wallet page's point text on the current activity, such as
        // "300 枚".
        return ((TextView) run.current().findViewById(R.id.tv_ewallet_valid_point)).getText().toString();
    }

    /**
     * The back press goes to the activity, so it pops the top fragment the same way the system
     * back button does.
     */
    private static void back(AppRun run) {
        run.current().onBackPressed();
        run.settle();
    }


    /** Pay icon, then the pay password in the dialog it asks for. */
    private static void pay(AppRun run, String payPassword) {
        // The pay icon opens the ask-password dialog, which must be the latest dialog by the time
        // it is read on the next line.
        run.click(R.id.iv_member_ewallet_pay);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.ed_ewallet_pay_ask_password)).setText(payPassword);
        ask.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_pos_btn).performClick();
        run.settle();
    }

    private static String dialogText() {
        // Every text in the latest dialog's window is joined in view order with "|", which gives
        // strings such as "提醒|支付密碼設定成功|確定" (title, message, button).
        return String.join("|", AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    private static void ok(AppRun run) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
    }

    private static String loaded(AppRun run, int webView) {
        // The shadow's last loaded URL is null until the page's web view has been asked to load
        // something.
        return shadowOf((WebView) run.current().findViewById(webView)).getLastLoadedUrl();
    }

    /** The month label the history pages show, e.g. "2026 年 05 月 ". */
    private static String label(Calendar month) {
        // The trailing space is part of the label, so contains() matches it just as the history
        // header prints it.
        return new SimpleDateFormat("yyyy 年 MM 月 ").format(month.getTime());
    }

    /** Reads the payment QR as a scanner at the counter does. */
    private static String qr(Dialog dialog) throws Exception {
        // The QR image's bitmap is read back from the drawable that the app set on the pay
        // dialog's image view.
        Bitmap b = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_ewallet_pay_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Pixels come out as packed ARGB ints row by row, which is the layout RGBLuminanceSource
        // expects for the same width and height.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // HybridBinarizer turns luminance into black and white before decoding; a bitmap that
        // holds no readable QR makes decode throw, so the caller declares Exception.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
