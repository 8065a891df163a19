/*
 * Keeps header n matched to section n: titles gets one entry per distinct key, added in the same
 * order in which the LinkedHashMap first sees that key, and SeparatedListAdapter asks headers for
 * its header row by section number.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

/**
 * A SeparatedListAdapter whose header rows show the section keys as titles, one TextView row per
 * section; an empty key gives a header row with no text.
 */
public class SectionTitleListAdapter extends SeparatedListAdapter
{
    public final ArrayAdapter<String> titles;

    public SectionTitleListAdapter(Context context, int headerLayoutId, int titleViewId)
    {
        titles = new ArrayAdapter<String>(context, headerLayoutId, titleViewId);
        // headers has to be titles, because SeparatedListAdapter.getView asks headers for the
        // header row of each section number.
        headers = titles;
    }

    @Override
    public void addSection(String section, Adapter adapter)
    {
        // A reused key keeps its place in the order, so only a new key gets a header row.
        if (!sections.containsKey(section))
            titles.add(section);
        // This call has to come after the containsKey check, because once the key is stored every
        // key would look reused and no title would be added.
        super.addSection(section, adapter);
    }
}
