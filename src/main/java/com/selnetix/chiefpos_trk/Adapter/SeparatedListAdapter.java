/*
 * Merges several section adapters into one ListView adapter. Every position method walks the keys
 * in insertion order, subtracting each section's size (its row count plus one header) until the
 * position falls inside a section. Offset 0 there is the header, and offset k is row k-1 of that
 * section's adapter. getItemViewType and getViewTypeCount shift each section's view types past
 * those of earlier sections, so the ListView recycles views only between rows of the same type.
 * headers has to be set before any header row is drawn.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Concatenates sections in insertion order, each shown as one header row followed by the rows of
 * that section's adapter. Subclasses set headers: header n is shown for the nth section.
 */
public class SeparatedListAdapter extends BaseAdapter
{
    /**
     * Reserved for header rows; section row types start at 1.
     */
    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * The LinkedHashMap keeps the keys in insertion order, which sets the section order and
     * therefore the header index used by getView.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    /**
     * Asked for its row n when section n's header is drawn, so it needs one row for each section,
     * in key order.
     */
    public Adapter headers;

    public void addSection(String section, Adapter adapter)
    {
        // Reusing a key replaces the adapter but keeps that section's original place in the order.
        sections.put(section, adapter);
    }

    @Override
    public int getCount()
    {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            // Each section adds one header row: sections of 3 and 2 rows give a count of 7.
            total += adapter.getCount() + 1;
        }

        return total;
    }

    @Override
    public Object getItem(int position)
    {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // Recomputed from the adapter on every call, so sections whose own data changes are
            // picked up without being added again.
            int size = adapter.getCount() + 1;

            // Offset 0 within a section is its header, so the section key is returned.
            if (position == 0)
                return section;

            // Example with section sizes 4 and 3 including headers: position 4 is not below 4,
            // becomes 0 and therefore maps to the second header.
            if (position < size)
                return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }

        // Positions past the last row fall through the loop and give null.
        return null;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is reserved for headers; each section's types are shifted past those of earlier
        // sections, so after a one-type section a two-type section uses 2 and 3.
        int type = 1;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return TYPE_SECTION_HEADER;

            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            // Types are shifted even for sections that were skipped, so a given section gets the
            // same type range whatever position is asked about.
            type += adapter.getViewTypeCount();
        }

        // -1 equals ListView's ignore type, which applies to positions past the end.
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returns false because header rows are disabled, which makes the ListView ask isEnabled
        // row by row.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Header rows cannot be selected or clicked.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Counts the sections already passed, so it is the index into headers for the section that
        // holds the position.
        int sectionNum = 0;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return headers.getView(sectionNum, convertView, parent);

            // The recycled view is handed to the section adapter as it came; because types are
            // shifted per section, the ListView only offers a view of this row's own type.
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionNum++;
        }

        // Positions past the last row give null.
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // headers count as one view type
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();

        // Must exceed the largest value getItemViewType can return, or ListView's recycler rejects
        // the type.
        return total;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change whenever sections or their rows change.
        return position;
    }
}
