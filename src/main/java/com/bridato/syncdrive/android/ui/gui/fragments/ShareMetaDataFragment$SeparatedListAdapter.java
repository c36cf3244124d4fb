/*
 * Shows several child adapters as one list, each under a header row whose text is the section
 * name. getItem, getItemViewType and getView walk the sections in sorted name order. At each
 * section they subtract its size (its items plus one header) until the position falls inside one;
 * a section's position 0 is its header. Header rows use view type 0 and cannot be clicked, and
 * each child's own types are shifted by a running offset.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import com.bridato.syncdrive.android.ui.R;

public class ShareMetaDataFragment$SeparatedListAdapter extends BaseAdapter {
    final ShareMetaDataFragment fragment;
    /**
     * Keyed by section name; the LinkedHashMap keeps insertion order, but position lookups sort
     * the names with a TreeSet.
     */
    public final Map<String, Adapter> sections;
    /**
     * Supplies the header row views from the header layout; getView sets their text.
     */
    public final ArrayAdapter<String> headers;

    public ShareMetaDataFragment$SeparatedListAdapter(ShareMetaDataFragment fragment, Context context) {
        super();
        this.fragment = fragment;
        this.sections = new LinkedHashMap<>();
        this.headers = new ArrayAdapter<>(context, R.layout.share_meta_data_fragment_separated_list_adapter_00d9, R.id.header_text_00cb);
    }

    /**
     * Adding a name twice keeps one map entry but puts a second string in headers.
     */
    public final void addSection(String section, Adapter adapter) {
        this.headers.add(section);
        this.sections.put(section, adapter);
    }

    public final void removeSection(String section) {
        this.headers.remove(section);
        this.sections.remove(section);
    }

    /**
     * Take section "A" with 2 items and "B" with 1. Position 4 passes A (size 3) and becomes 1. In
     * B, 1 < 2 returns B's item 0. Positions past the end return null.
     */
    public Object getItem(int position) {
        for (Object section : new TreeSet<>(this.sections.keySet())) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;
            if (position != 0) {
                if (position < size) {
                    return adapter.getItem(position - 1);
                }
                position -= size;
            } else {
                return section;
            }
        }
        return null;
    }

    /**
     * Each section adds one row for its header to its items.
     */
    public int getCount() {
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * One type for headers plus each child's own type count.
     */
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * A header gives 0; a child item gives 1 plus the type counts of earlier sections plus the
     * child's own type; a position past the end gives -1.
     */
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : new TreeSet<>(this.sections.keySet())) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;
            if (position != 0) {
                if (position < size) {
                    return type + adapter.getItemViewType(position - 1);
                }
                position -= size;
                type += adapter.getViewTypeCount();
            } else {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Only header rows report type 0, so only they are disabled.
     */
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }

    /**
     * sectionnum counts the sections passed and is used as the header's position in the headers
     * adapter; convertView goes to whichever adapter draws the row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : new TreeSet<>(this.sections.keySet())) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;
            View header;
            TextView headerText;
            if (position != 0) {
                if (position < size) {
                    return adapter.getView(position - 1, convertView, parent);
                }
                position -= size;
                sectionnum++;
            } else {
                header = this.headers.getView(sectionnum, convertView, parent);
                headerText = (TextView) header.findViewById(R.id.header_text_00cb);
                headerText.setText((String) section);
                return header;
            }
        }
        return null;
    }

    /**
     * The id is just the flat position.
     */
    public long getItemId(int position) {
        return (long) position;
    }
}
