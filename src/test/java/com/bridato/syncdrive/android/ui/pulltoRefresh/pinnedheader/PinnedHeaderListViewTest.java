/*
 * Checks that the pinned header list fills its header during layout alone. A two-name adapter
 * hands the list a header view, keeps a reference to it, and writes the initial of the given row
 * into it; the test measures and lays out the list, never draws it, and reads the kept header.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pinned header of the contacts list: it shows the first visible row's section from the first
 * layout on, before any draw.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {

    /** Heads each name with its initial, as the contacts list heads its sections. */
    private static class Initials extends ArrayAdapter<String> implements PinnedHeaderListView.PinnedHeaderAdapter {
        /**
         * Set each time the list asks for a header view, so the test can read what was configured
         * into it.
         */
        TextView header;

        Initials(Context context) {
            super(context, android.R.layout.simple_list_item_1, new String[] {"Ann", "Bob"});
        }

        @Override
        public int getPinnedHeaderState(int position) {
            return 1;
        }

        @Override
        public View getPinnedHeaderView(ViewGroup parent) {
            return header = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public View getPinnedHeaderTouchableView(View pinnedHeaderView) {
            return null;
        }

        /**
         * Writes the first letter of the row at this position, for example "Ann" at position 0
         * gives "A".
         */
        @Override
        public void configurePinnedHeader(View header, View touchableView, int position, int alpha,
                PinnedHeaderListView listView) {
            ((TextView) header).setText(getItem(position).substring(0, 1));
        }
    }

    @Test
    public void theHeaderShowsTheFirstRowsSectionFromTheFirstLayout() {
        Context context = RuntimeEnvironment.getApplication();
        PinnedHeaderListView list = new PinnedHeaderListView(context);
        Initials adapter = new Initials(context);
        list.setAdapter(adapter);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        // Layout only, with no draw call, so the header text read next must come from layout.
        list.layout(0, 0, 480, 800);
        // Row 0 is "Ann", so its initial "A" is expected.
        assertEquals("A", adapter.header.getText().toString());
    }
}
