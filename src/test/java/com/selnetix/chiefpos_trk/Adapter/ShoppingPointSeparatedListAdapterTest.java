/*
 * Checks how ShoppingPointSeparatedListAdapter lays out sections, each made of a title row
 * followed by the rows of a SimpleAdapter. It covers the total count, which positions are headers,
 * how a position maps to an item and a view type, what happens past the end, and what happens when
 * a title is reused.
 */
package com.selnetix.chiefpos_trk.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shared section arithmetic, with SimpleAdapter sections as CheckPointFragment adds them. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingPointSeparatedListAdapterTest {

    /**
     * Robolectric's application context, used both to build the adapters and to inflate the rows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call makes one section with a fixed date and the given shop names, bound to the two
     * text views of the content layout. A SimpleAdapter reports a single view type.
     */
    private SimpleAdapter rows(String... shops) {
        List<Map<String, String>> data = new ArrayList<>();
        for (String shop : shops) {
            Map<String, String> row = new HashMap<>();
            row.put("trans_date", "03/01");
            row.put("counter_name", shop);
            data.add(row);
        }
        return new SimpleAdapter(context, data, R.layout.item_shopping_point_content,
                new String[]{"trans_date", "counter_name"},
                new int[]{R.id.tv_shopping_point_trans_date, R.id.tv_shopping_point_shop_name});
    }

    @Test
    public void sectionsAddOneHeaderRowEachAndPositionsMapIntoTheirSection() {
        ShoppingPointSeparatedListAdapter adapter = new ShoppingPointSeparatedListAdapter(context);
        adapter.addSection("March", rows("A", "B", "C"));
        adapter.addSection("February", rows("D", "E"));

        // Two headers plus 3 and 2 rows make 7. The view types are the header type plus one for
        // each section.
        assertEquals(7, adapter.getCount());
        assertEquals(3, adapter.getViewTypeCount());
        // headers at 0 and 4: type 0, not enabled, the item is the section title
        assertEquals("March", adapter.getItem(0));
        assertEquals("February", adapter.getItem(4));
        assertEquals(SeparatedListAdapter.TYPE_SECTION_HEADER, adapter.getItemViewType(4));
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(4));
        // rows: each section's types come after those of earlier sections
        assertEquals("C", ((Map<?, ?>) adapter.getItem(3)).get("counter_name"));
        assertEquals("E", ((Map<?, ?>) adapter.getItem(6)).get("counter_name"));
        // Position 3 is C, the last row of March, with type 1. Position 5 is D, the first row of
        // February, with type 2.
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(2, adapter.getItemViewType(5));
        assertTrue(adapter.isEnabled(5));
        // past the end
        assertNull(adapter.getItem(7));
        assertEquals(-1, adapter.getItemViewType(7));
    }

    @Test
    public void headerRowsShowTheirSectionTitleAndAReusedKeyKeepsItsPlace() {
        ShoppingPointSeparatedListAdapter adapter = new ShoppingPointSeparatedListAdapter(context);
        adapter.addSection("March", rows("A"));
        adapter.addSection("March", rows("A", "B"));
        adapter.addSection("February", rows("D"));
        FrameLayout parent = new FrameLayout(context);

        // Reusing March replaces its rows with the two-row adapter but keeps it first: 1 + 2 + 1 +
        // 1 = 5. That puts B at position 2 and February's header at position 3.
        assertEquals(5, adapter.getCount());
        assertEquals("February", ((TextView) adapter.getView(3, null, parent)).getText().toString());
        View row = adapter.getView(2, null, parent);
        assertEquals("B", ((TextView) row.findViewById(R.id.tv_shopping_point_shop_name)).getText().toString());
    }
}
