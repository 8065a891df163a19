/*
 * Robolectric tests that host app screens inside MainActivity through its changeFragment, or start
 * them as activities, and then check what they show. Each test launches the app, mostly as a
 * logged-in member via AppRun.launchedAs, drives one page, and waits with until, which settles the
 * run until a condition holds. Expected rows are written as the run's screen text, with view texts
 * joined by " | ". The shared static AppData and stored MemberInfoData carry state across screens,
 * so a few tests set or clear them before building the activity.
 */
package com.selnetix.chiefpos_trk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnetix.chiefpos_trk.Activity.AboutChengYoActivity;
import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.Activity.OldMemberChangeActivity;
import com.selnetix.chiefpos_trk.GiftUsageHistoryFragment.GiftUsageHistoryFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.PageFragmentAboutChengYo.AboutChengYoFragment;
import com.selnetix.chiefpos_trk.PageFragmentBindCard.BindCardFragment;
import com.selnetix.chiefpos_trk.PageFragmentCardList.CardListFragment;
import com.selnetix.chiefpos_trk.PageFragmentCashCoupon.CashCouponFragment;
import com.selnetix.chiefpos_trk.PageFragmentCashCoupon.CashCouponItemFragment;
import com.selnetix.chiefpos_trk.PageFragmentCobranderCard.CobranderCardFragment;
import com.selnetix.chiefpos_trk.PageFragmentCouponUsageHistory.CouponUsageHistoryFragment;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.selnetix.chiefpos_trk.PageFragmentFBFans.FBFansFragment;
import com.selnetix.chiefpos_trk.PageFragmentGYMCoach.GYMCoachFragment;
import com.selnetix.chiefpos_trk.PageFragmentInvoiceCheck.InvoiceCheckFragment;
import com.selnetix.chiefpos_trk.PageFragmentOfficialWebsite.OfficialWebsiteFragment;
import com.selnetix.chiefpos_trk.PageFragmentOnlineBuyTicket.OnlineBuyTicketFragment;
import com.selnetix.chiefpos_trk.PageFragmentOpinionFeedback.OpinionFeedbackFragment;
import com.selnetix.chiefpos_trk.PageFragmentRedeemUsageHistory.RedeemUsageHistoryFragment;
import com.selnetix.chiefpos_trk.PageFragmentReservation.ReservationFragment;
import com.selnetix.chiefpos_trk.PageFragmentSweetService.SweetServiceFragment;
import com.selnetix.chiefpos_trk.PageFragmentTicketPrice.TicketPriceFragment;
import com.selnetix.chiefpos_trk.TabFragment.DiscountCouponStockholderFragment;
import com.selnetix.chiefpos_trk.TabFragment.OnlineStoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The screens no code opens (usage histories to the legacy change), hosted by MainActivity through its
 * own changeFragment (or started as activities), against the POS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Jobs5bHostedScreensTest {

    /**
     * Base address that every expected web page URL is built on; the web page checks compare whole
     * strings, so this prefix must match exactly what the app data gives the pages.
     */
    private static final String SITE = "http://test.pos-test.example:7080/";


    /** MainActivity hosts the screen as the app opens its pages; the page's own threads may run on. */
    private static void host(AppRun run, Fragment page, BooleanSupplier shown) {
        // The page may keep loading after the switch, so the caller's condition is polled instead
        // of being asserted at once.
        run.main().changeFragment(page, null);
        until(run, shown);
    }

    private static void until(AppRun run, BooleanSupplier done) {
        // Calls settle at most 100 times, checking the condition before each call, so a condition
        // that already holds costs no settling at all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            run.settle();
        }
        // Checks once more after the loop, with the whole screen text as the failure message, so a
        // timeout shows what the screen held instead.
        assertTrue(run.screenText(), done.getAsBoolean());
    }

    private static boolean shows(AppRun run, String text) {
        return run.screenText().contains(text);
    }

    /** The day ${md-1} of the seed (yesterday, but not before the 1st of this month), as MM/dd. */
    private static String seededDay() {
        // Worked case: on the 15th this gives the 14th of the month; on the 1st, yesterday falls
        // in the previous month, so the 1st itself is returned.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        Calendar first = Calendar.getInstance();
        // first keeps the current time of day and c was made a moment earlier, so on the 2nd c
        // lands just before first; both are the 1st, so the result is the same.
        first.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("MM/dd").format(c.before(first) ? first.getTime() : c.getTime());
    }

    private static void clickButton(AppRun run, String label) {
        // Only touchable views of the current page are searched, and the first Button whose text
        // equals the label exactly is clicked, followed by one settle.
        for (View v : run.page().getView().getTouchables()) {
            if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
                v.performClick();
                run.settle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first pre-order search that checks the root itself first; it returns the first
        // match or null when no view in the tree has the type.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void couponUsageHistoryShowsTheMonthsUsedCoupons() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new CouponUsageHistoryFragment(), () -> shows(run, "飲料折價券"));
        // The fields of one usage row, in screen order, joined the same way as the screen text.
        assertTrue(run.screenText(), shows(run, seededDay() + " | 15:30:00 | 1F 咖啡廳 | 飲料折價券"));

        // the page steps within this year: from January only the next month can be chosen
        Calendar month = Calendar.getInstance();
        boolean january = month.get(Calendar.MONTH) == Calendar.JANUARY;
        // Worked case: in March, month becomes February and the previous-month button is pressed;
        // in January it becomes February through the other button.
        month.add(Calendar.MONTH, january ? 1 : -1);
        clickButton(run, january ? "下個月" : "上個月");
        // The usage list for the other month is expected to be empty, so the empty-state view is
        // what signals that the new month has loaded.
        until(run, () -> run.current().findViewById(R.id.tv_coupon_usage_history_none_info).isShown());
        // The pattern keeps a trailing space, and " | " is appended below, so the header label
        // must match the format exactly.
        String label = new SimpleDateFormat("yyyy 年 MM 月 ").format(month.getTime());
        assertTrue(run.screenText(), shows(run, label + " | ") && !shows(run, "飲料折價券"));
    }

    @Test
    public void giftUsageHistoryShowsTheMonthsRedeemedGifts() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new GiftUsageHistoryFragment(), () -> shows(run, "精品咖啡豆"));
        assertTrue(run.screenText(), shows(run, seededDay() + " | 20:00:00 | 精品咖啡豆 | 1"));
    }

    @Test
    public void redeemUsageHistoryShowsThePointsSpentThisMonth() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new RedeemUsageHistoryFragment(), () -> shows(run, "APP兌換"));
        assertTrue(run.screenText(), shows(run, seededDay() + " | 20:00:00 | APP兌換 | 100"));
    }

    @Test
    public void bindingAPhysicalCardShowsItAndAddsItToTheMembersCards() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new BindCardFragment(), () -> run.current().findViewById(R.id.ed_card_nbr) != null);
        run.type(R.id.ed_card_nbr, "7001002100903");
        run.click(R.id.bt_bind_card);
        // Expected expiry is December 31 three years after the current year, for example year Y
        // gives (Y+3)/12/31.
        String expiry = (Calendar.getInstance().get(Calendar.YEAR) + 3) + "/12/31";
        // On the bind screen the expiry is followed by a space before the last word; the card list
        // rows below have no space.
        assertTrue(run.screenText(), shows(run, "7001002100903 | 金卡會員 | " + expiry + " 到期"));

        // The condition also requires the page type, because the bind screen's text is still shown
        // until the card list replaces it.
        host(run, new CardListFragment(), () -> run.page() instanceof CardListFragment && shows(run, "7001002100231"));
        assertTrue(run.screenText(), shows(run, "7001002100903 | 金卡會員 | " + expiry + "到期"));
    }

    @Test
    public void cardListShowsTheMembersCardAndItsBarcode() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new CardListFragment(), () -> shows(run, "7001002100231"));
        String expiry = (Calendar.getInstance().get(Calendar.YEAR) + 3) + "/12/31";
        assertTrue(run.screenText(), shows(run, "7001002100231 | 金卡會員 | " + expiry + "到期"));

        ListView list = run.current().findViewById(R.id.lv_card_list);
        // Clicks the first row of the list, which is expected to open a dialog with that card's
        // details.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is not part of the page, so its texts are gathered from its own decor view.
        String shown = String.join(" | ", AppRun.texts(dialog.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("7001002100231 | 金卡會員 | " + expiry + "到期"));
        // A non-null drawable in both image views shows that both code images were drawn for the
        // card.
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_barcode_qrcode)).getDrawable());
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_barcode_barcode)).getDrawable());
    }

    @Test
    public void cashCouponsAreGroupedByTypeAndOpenTheirDetail() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new CashCouponFragment(), () -> shows(run, "停車券"));
        assertTrue(run.screenText(), shows(run, "現金券") && shows(run, "100元") && shows(run, "50元"));

        ExpandableListView list = run.current().findViewById(R.id.lv_cash_coupon_exp);
        // Flat position 0 is the first group header; clicking it expands the group, so flat
        // position 1 then becomes that group's first coupon.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run.settle();
        assertTrue(run.screenText(), shows(run, "現金抵用券100元"));
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Opening the detail replaces the page, so the test waits for the page type instead of for
        // text.
        until(run, () -> run.page() instanceof CashCouponItemFragment);
        assertTrue(run.screenText(), shows(run, "現金抵用券100元") && shows(run, "全館消費折抵"));
    }

    @Test
    public void cashCouponsAreListedAgainAfterACoupon() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        host(run, new CashCouponFragment(), () -> shows(run, "停車券"));
        ExpandableListView list = run.current().findViewById(R.id.lv_cash_coupon_exp);
        list.performItemClick(list.getChildAt(0), 0, 0);
        run.settle();
        list.performItemClick(list.getChildAt(1), 1, 0);
        until(run, () -> run.page() instanceof CashCouponItemFragment);
        // Going back must bring the list page back, and the condition also waits for its data to
        // be shown again.
        run.main().onBackPressed();
        until(run, () -> run.page() instanceof CashCouponFragment && shows(run, "停車券"));
    }

    @Test
    public void stockholderCategoryOpensItsCoupons() {
        // A different member than the other tests is launched for the stockholder page.
        AppRun run = AppRun.launchedAs("0933555666", "2468");
        host(run, new DiscountCouponStockholderFragment(),
                () -> run.current().findViewById(R.id.iv_discount_coupon_stockholder_5) != null);
        run.click(R.id.iv_discount_coupon_stockholder_5);
        until(run, () -> shows(run, "股東九折券"));
        assertTrue(run.page() instanceof DiscountCouponFragment);
    }

    @Test
    public void webPagesLoadTheirAddressFromTheAppData() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        // Query suffix that only the ticket, store and reservation pages append for the logged-in
        // member; the other pages load the bare address.
        String member = "?APP=Y&LID=0912345678&SP=1234";
        // Insertion order is kept, so the pages are hosted one after another in the listed order
        // within the same run.
        Map<Fragment, String> pages = new LinkedHashMap<>();
        pages.put(new CobranderCardFragment(), SITE + "cobrand.html");
        pages.put(new FBFansFragment(), SITE + "ewallet/info.html");
        pages.put(new GYMCoachFragment(), SITE + "gym/coach.html");
        pages.put(new InvoiceCheckFragment(), SITE + "invoice/check.html");
        pages.put(new OfficialWebsiteFragment(), SITE + "index.html");
        pages.put(new OnlineBuyTicketFragment(), SITE + "ticket/buy.html" + member);
        pages.put(new OnlineStoreFragment(), SITE + "store/index.html" + member);
        pages.put(new ReservationFragment(), SITE + "reservation.html" + member);
        pages.put(new SweetServiceFragment(), SITE + "sweet.html");
        pages.put(new TicketPriceFragment(), SITE + "ticket/price.html");
        pages.put(new AboutChengYoFragment(), SITE + "about.html");
        pages.put(new OpinionFeedbackFragment(), SITE + "opinion.html");
        for (Map.Entry<Fragment, String> page : pages.entrySet()) {
            // Waits until the page has a view and its WebView has started loading something, so
            // the URL compared below is the one the page chose.
            host(run, page.getKey(), () -> page.getKey().getView() != null
                    && shadowOf(find(page.getKey().getView(), WebView.class)).getLastLoadedUrl() != null);
            assertEquals(page.getKey().getClass().getSimpleName(), page.getValue(),
                    shadowOf(find(page.getKey().getView(), WebView.class)).getLastLoadedUrl());
        }

        // The about screen is also started as an activity, which must load the same address as its
        // fragment.
        Activity about = run.start(new Intent(AppRun.app(), AboutChengYoActivity.class));
        WebView web = find(about.getWindow().getDecorView(), WebView.class);
        assertEquals(SITE + "about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ticketPageLinkThatNoAppOpensLeavesThePageOpen() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        OnlineBuyTicketFragment page = new OnlineBuyTicketFragment();
        host(run, page, () -> page.getView() != null);
        // With activity checking on, Robolectric throws when no activity can handle a started
        // intent, as it would on a device with no app for the link.
        shadowOf(AppRun.app()).checkActivities(true);
        WebView web = find(page.getView(), WebView.class);
        // Returning true means the page's own client handled the link, and the next check shows
        // that it did not leave the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=pay;package=com.example.wallet;end"));
        assertTrue(run.page() == page);
    }

    @Test
    public void aboutActivityOpensBeforeTheAppDataArrives() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        // Changes the shared static field before the activity is built, so its onCreate runs
        // before the address is available.
        AppData.app09 = "";
        // Built directly and only created, so only onCreate has run when the WebView is first
        // checked.
        Activity about = Robolectric.buildActivity(AboutChengYoActivity.class).create().get();
        WebView web = find(about.getWindow().getDecorView(), WebView.class);
        assertNull("onCreate waited for the app data", shadowOf(web).getLastLoadedUrl());
        // The address is then expected to arrive while the run settles, without the activity being
        // created again.
        until(run, () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(SITE + "about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void legacyMemberSetsANewPasswordAndIsLoggedInWithIt() {
        // Clears stored member data first, so the launch below does not start as a saved member.
        MemberInfoData.clearData(AppRun.app());
        AppRun run = AppRun.withServer();
        run.launch();
        // The found member map is passed as a Serializable extra under the key the change screen
        // reads.
        Activity change = run.start(new Intent(AppRun.app(), OldMemberChangeActivity.class).putExtra("OldMemberData", legacyMember()));
        assertTrue(run.screenText(), shows(run, "卡號：7001002100231 | 手機：0912345678 | 姓名：王小明"));

        ((EditText) change.findViewById(R.id.ed_add_member_pw)).setText("8642");
        ((EditText) change.findViewById(R.id.ed_add_member_confirm_pw)).setText("8642");
        // The first confirm is pressed with matching passwords but without the read checkbox, and
        // the screen must stay open.
        run.click(R.id.bt_confirm);
        assertSame("the rules are not agreed to", change, run.current());
        ((CheckBox) change.findViewById(R.id.cb_already_read)).setChecked(true);
        run.click(R.id.bt_confirm);
        // After agreeing, the change must end in MainActivity showing the member's name, which
        // shows the login used the new password.
        until(run, () -> run.current() instanceof MainActivity && shows(run, "王小明"));
    }

    @Test
    public void legacyChangeShowsTheLoadingDialogUntilTheServiceAnswers() {
        MemberInfoData.clearData(AppRun.app());
        AppRun run = AppRun.withServer();
        run.launch();
        OldMemberChangeActivity change = (OldMemberChangeActivity) run.start(
                new Intent(AppRun.app(), OldMemberChangeActivity.class).putExtra("OldMemberData", legacyMember()));
        // Sets the activity's own view fields directly, so no settling happens between filling in
        // the form and clicking.
        change.ed_pw.setText("8642");
        change.ed_confirm_pw.setText("8642");
        change.cb_already_read.setChecked(true);
        change.bt_confirm.performClick();
        // Checked right after the click without settling, so the request must not complete during
        // the click itself.
        assertTrue("the click waited for the answer", change.progressDialog.isShowing());
        // The dialog must be gone by the time MainActivity is current.
        until(run, () -> run.current() instanceof MainActivity && !change.progressDialog.isShowing());
    }

    /** What OldMemberInquiryActivity hands on for a member found by card and phone. */
    private static HashMap<String, String> legacyMember() {
        // The entries the change screen reads; the card number, phone and name are the ones
        // expected in its header line.
        HashMap<String, String> found = new HashMap<>();
        found.put("responseCode", "00");
        found.put("errorMsg", "");
        found.put("name", "王小明");
        found.put("cardNbr", "7001002100231");
        found.put("phone", "0912345678");
        found.put("address", "台北市信義區松仁路100號");
        found.put("email", "xiaoming@example.com");
        found.put("SOURCE", "TRK_KART");
        return found;
    }
}
