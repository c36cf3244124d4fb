/*
 * Combines several child adapters into one list where each section starts with a header row
 * followed by that section's own rows. Sections keep insertion order, and their titles go into a
 * separate header adapter in the same order, so the n-th header view belongs to the n-th section.
 * getItem, getItemViewType and getView all walk the sections the same way. Each section takes its
 * count plus one positions: local position 0 is the header, and local position p maps to child row
 * p-1. A fast-scroll index over '#' and A–Z is offered through SectionIndexer.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.LinkedHashMap;
import java.util.Map;
import com.bridato.syncdrive.android.ui.R;

public class SeparatedListAdapter extends BaseAdapter implements
        SectionIndexer {

    /**
     * A LinkedHashMap keeps sections in the order they were added, which keeps them aligned with
     * the header adapter.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;

    private static String sectionsString = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context,
                R.layout.separated_list_adapter_0063,
                com.bridato.syncdrive.android.ui.R.id.header);
    }

    /**
     * The header title and the section must be added together so the header indexes used in
     * getView match the map order.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return (section);
            if (position < size)
                return (adapter.getItem(position - 1));

            // Moves to the next section's local position. Example: section A has 2 rows (size 3)
            // and B has 3 rows; position 4 becomes 1 in B, which returns B's row 0.
            position -= size;
        }
        // Returned when the position is past the last section.
        return (null);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return (total);
    }

    @Override
    public int getViewTypeCount() {
        // One type is for headers, and each child adapter adds its own type count on top.
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return (total);
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return (TYPE_SECTION_HEADER);
            if (position < size)
                return (type + adapter.getItemViewType(position - 1));

            position -= size;
            type += adapter.getViewTypeCount();
        }
        // -1 signals a position beyond the last section.
        return (-1);
    }

    public boolean areAllItemsSelectable() {
        return (false);
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report type 0 and so cannot be clicked.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum counts the sections passed so far and selects the matching view from the
            // header adapter.
            if (position == 0)
                return (headers.getView(sectionnum, convertView, parent));
            if (position < size)
                return (adapter.getView(position - 1, convertView, parent));

            position -= size;
            sectionnum++;
        }
        return (null);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the flat position, so ids shift when sections change size.
        return (position);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int i;
        // Scans every flat row, headers included, and returns the first one whose text starts with
        // the indexed character. The comparison is case-sensitive. If nothing matches, the result
        // is 0, the top of the list.
        for (i = 0; i < getCount(); i++) {
            if ((((getItem(i)).toString()).charAt(0)) == sectionsString
                    .charAt(sectionIndex))
                return (i);
        }
        return (0);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return (0);
    }

    @Override
    public Object[] getSections() {
        // Turns each index character into a one-letter string, giving 27 entries.
        String[] sectionsArr = new String[sectionsString.length()];
        for (int i = 0; i < sectionsString.length(); i += 1)
            sectionsArr[i] = (sectionsString.charAt(i) + "");
        return sectionsArr;
    }
}
