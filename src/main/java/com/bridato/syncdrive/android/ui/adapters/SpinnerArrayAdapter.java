/*
 * Base for category spinners that sets the selected and drop-down layouts. A subclass can show a
 * number next to one highlighted title, using extraValue and highlightPosition, which are both -1
 * until setHighlight is called.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bridato.syncdrive.android.ui.R;

public abstract class SpinnerArrayAdapter extends ArrayAdapter<String> {

    protected int extraValue;
    protected int highlightPosition;

    private String formatTemplate;


    public SpinnerArrayAdapter(Context context) {
        super(context, R.layout.spinner_categories_item_selection);
        setDropDownViewResource(R.layout.spinner_categories_item);

        extraValue = -1;
        highlightPosition = -1;

        formatTemplate = context.getString(R.string.title_template_pattern);
    }

    protected final String formatLabel(String title, int value) {
        // The template receives the title first and the value second.
        return String.format(formatTemplate, title, value);
    }

    /**
     * Show item highlight.
     *
     * @param position the position to show highlight for
     * @param value    the value to show
     */
    public final void setHighlight(final int position, final int value) {
        highlightPosition = position;
        extraValue = value;

        notifyDataSetChanged();
    }

    public abstract void clearSelection();
}
