/*
 * Checks, under Robolectric, how CashCouponExpandableAdapter turns a flat wallet list into groups
 * and rows: which types appear and in what order, how many children each group has, and what the
 * group and child views show. The eight wallets cover one type interrupted by another, a type
 * whose only wallet is empty, an empty wallet inside a live type, and a type beyond the cap.
 */
package com.selnetix.chiefpos_trk.Adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.custom_object.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The cash coupon page's groups, built from the wallet list as CashCouponFragment builds them. */
@RunWith(RobolectricTestRunner.class)
public class CashCouponExpandableAdapterTest {

    /**
     * Builds a wallet with only the fields that grouping and the rows read; everything else stays
     * unset.
     */
    private static Wallet wallet(String type, String typeName, String name, int balance, String date) {
        Wallet w = new Wallet();
        w.setType(type);
        w.setType_name(typeName);
        w.setName(name);
        w.setBalance(balance);
        w.setDate(date);
        return w;
    }

    /**
     * Reads the text of one TextView inside an inflated row; it throws if no view has that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void walletsAreGroupedByTypeWithTotalsEarliestDeadlineAndNoEmptyGroups() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Wallet> wallets = new ArrayList<>();
        wallets.add(wallet("1", "Cash", "Cash A", 10000, "20251231"));
        wallets.add(wallet("2", "Spent", "Spent A", 0, "20250101"));
        wallets.add(wallet("3", "Gift", "Gift A", 123456, "20260105"));
        wallets.add(wallet("1", "Cash", "Cash B", 2345, "20250301"));
        wallets.add(wallet("3", "Gift", "Gift B", 0, "20240101"));
        wallets.add(wallet("4", "T4", "T4 A", 100, "20250101"));
        wallets.add(wallet("5", "T5", "T5 A", 100, "20250101"));
        // a sixth type is past the cap of five types (the dropped type 2 counts toward it)
        wallets.add(wallet("6", "T6", "T6 A", 100, "20250101"));

        CashCouponExpandableAdapter adapter = new CashCouponExpandableAdapter(context, wallets);

        // Types 1, 3, 4 and 5 remain in first-seen order, so group 3 is type 5. Type 2 is gone
        // because its only wallet has a zero balance.
        assertEquals(4, adapter.getGroupCount());
        assertEquals(1, adapter.getGroupId(0));
        assertEquals(3, adapter.getGroupId(1));
        assertEquals(5, adapter.getGroupId(3));
        // Cash A and Cash B keep their input order, and Gift B is left out of type 3 because of
        // its zero balance.
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Cash B", ((Wallet) adapter.getChild(0, 1)).getName());

        String dollar = context.getString(R.string.text_dollor);
        FrameLayout parent = new FrameLayout(context);
        View cash = adapter.getGroupView(0, false, null, parent);
        assertEquals("Cash", text(cash, R.id.tv_cash_coupon_title));
        // 10000 + 2345 cents, shown in whole units
        assertEquals("123" + dollar, text(cash, R.id.tv_cash_coupon_total_amount));
        // Of 20251231 and 20250301, the earlier date is shown, with the month and day written
        // without leading zeros.
        assertEquals("2025" + context.getString(R.string.text_year) + "3" + context.getString(R.string.text_month)
                        + "1" + context.getString(R.string.text_day) + context.getString(R.string.text_before_to_use),
                text(cash, R.id.tv_cash_coupon_date));
        // the zero-balance wallet of type 3 neither adds to nor dates the group
        View gift = adapter.getGroupView(1, false, null, parent);
        // 123456 cents shows as 1,234, so cents are dropped rather than rounded, and thousands are
        // grouped.
        assertEquals("1,234" + dollar, text(gift, R.id.tv_cash_coupon_total_amount));
        assertEquals(true, text(gift, R.id.tv_cash_coupon_date).startsWith("2026"));

        View child = adapter.getChildView(0, 1, true, null, parent);
        assertEquals("Cash B", text(child, R.id.tv_cash_coupon_subtitle));
        // A child row shows its own balance: 2345 cents appears as 23.
        assertEquals("23" + dollar, text(child, R.id.tv_cash_coupon_item_amount));
    }
}
