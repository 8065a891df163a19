/*
 * Builds fixed-width rows with col and feeds them to StringParser and StringCheck, which read
 * their columns by character position. Each test stores the zht language first, and the expected
 * labels are the zht_ resources. Amounts come back with thousands separators, and values that are
 * not whole numbers come back as 0 instead of failing. The point map fills missing columns with 0.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The receipt detail's fixed-width parsing and the number checks that guard it. */
@RunWith(RobolectricTestRunner.class)
public class StringParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void chooseLanguage() {
        // as ChooseLanguageActivity does on first start
        SharePreferencesUtility.setLanguage(context, SharedFunctions.mLanguage, "zht");
    }

    /**
     * Right-aligns value in a field of width characters through %Ns; for example, col("2", 4)
     * gives three spaces and then 2. A longer value is not cut, so it would shift every later
     * column.
     */
    private static String col(String value, int width) {
        return String.format("%" + width + "s", value);
    }

    @Test
    public void buyInfoTotalsPriceTimesCountTimesDiscountAndSkipsNonNumbers() {
        // The 20 spaces put the price at 20. Price, count and discount take 10+10+5 characters,
        // ending at 45, and 21 more spaces start the name at 66.
        String filler = col("", 20);
        String gap = col("", 21);
        // price at 20-29, count at 30-39, discount (percent) at 40-44, name from 66, one trailing mark
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(
                filler + col("1500", 10) + col("2", 10) + col("100", 5) + gap + "綠茶" + ";",
                filler + col("12a4", 10) + col("1", 10) + col("100", 5) + gap + "Tea" + ";"));

        // Expected are three entries: two items and a total. The first row gives 1500 × 2 × 100% =
        // 3000, shown as 3,000. The second row's price 12a4 is not a number, so it adds nothing to
        // the total, but its item still appears.
        List<Map<String, String>> list = StringParser.getBuyInfoContentList(context, rows);

        assertEquals(3, list.size());
        assertEquals("綠茶", list.get(0).get("item_name"));
        assertEquals("2", list.get(0).get("item_amount"));
        assertEquals("Tea", list.get(1).get("item_name"));
        assertEquals(context.getString(R.string.zht_receipt_detail_item_buy_info_total_amount), list.get(2).get("item_name"));
        assertEquals("3,000", list.get(2).get("item_amount"));
    }

    @Test
    public void nonNumbersShowAsZeroAndCoordinatesPassTheDecimalCheck() {
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(
                col("", 10) + col("1200", 10) + "餐飲",
                col("", 10) + col("N/A", 10) + "Other"));
        // The third entry comes from the extra argument 12345. The null call still returns a first
        // entry, with the amount 0.
        List<Map<String, String>> list = StringParser.getConsumeTypeContentList(context, rows, "12345");
        assertEquals("餐飲", list.get(0).get("item_name"));
        assertEquals("1,200", list.get(0).get("item_amount"));
        assertEquals("0", list.get(1).get("item_amount"));
        assertEquals("12,345", list.get(2).get("item_amount"));
        assertEquals("0", StringParser.getConsumeTypeContentList(context, null, null).get(0).get("item_amount"));

        // A whole number gets a separator and the point label. A decimal or null shows as 0 with
        // the label.
        String point = context.getString(R.string.zht_text_point);
        assertEquals("1,234 " + point, StringParser.getFormatPoint(context, "1234"));
        assertEquals("0 " + point, StringParser.getFormatPoint(context, "12.5"));
        assertEquals("0 " + point, StringParser.getFormatPoint(context, null));

        // the map pages check latitude and longitude with this before Double.parseDouble
        assertTrue(StringCheck.isIntegerOrNot("25.0"));
        // Surrounding spaces and a sign are accepted, and a decimal point passes despite the
        // method's name. A comma, an empty string or null fail.
        assertTrue(StringCheck.isIntegerOrNot(" -121.5 "));
        assertTrue(StringCheck.isIntegerOrNot("25"));
        assertFalse(StringCheck.isIntegerOrNot("25,0"));
        assertFalse(StringCheck.isIntegerOrNot(""));
        assertFalse(StringCheck.isIntegerOrNot(null));
    }

    @Test
    public void pointInfoReadsThreeTenWideColumnsWithMissingOnesAsZero() {
        Map<String, String> full = StringParser.getPointInfoMap(col("120", 10) + col("5", 10) + col("1115", 10));
        assertEquals("120", full.get("gain_point"));
        assertEquals("5", full.get("discount_point"));
        assertEquals("1115", full.get("total_point"));

        // The middle column is all blanks and reads as 0. The last column is only three characters
        // long and still reads as 7.
        Map<String, String> shortInfo = StringParser.getPointInfoMap(col("120", 10) + col("", 10) + "  7");
        assertEquals("120", shortInfo.get("gain_point"));
        assertEquals("0", shortInfo.get("discount_point"));
        assertEquals("7", shortInfo.get("total_point"));

        // With no text at all, every value is 0.
        Map<String, String> none = StringParser.getPointInfoMap(null);
        assertEquals("0", none.get("gain_point"));
        assertEquals("0", none.get("total_point"));
    }
}
