/*
 * Shows or hides the optional text views of a list row's ViewHolder according to whether they hold
 * text.
 */
package com.bridato.syncdrive.android.model.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finishes a list row after a visitor has filled it: text views left empty are hidden, the others
 * shown, so that rows of different item types line up.
 */
@Singleton
public class DescriptionItemHelper {

    @Inject
    public DescriptionItemHelper() {
    }

    public static void updateViewHolder(ViewHolder holder) {
        // A null holder, or a null view, is skipped, so a row layout that lacks some of these
        // views still works.
        if (holder == null) {
            return;
        }
        showIfFilled(holder.getSubtitle());
        showIfFilled(holder.getDescription());
        showIfFilled(holder.getSize());
        showIfFilled(holder.getDate());
        showIfFilled(holder.getAuthor());
        showIfFilled(holder.getLabel());
        showIfFilled(holder.getDuration());
    }

    private static void showIfFilled(TextView view) {
        if (view != null) {
            // GONE, rather than INVISIBLE, removes an empty view from the layout so it takes no
            // space. This must run after the row's texts are set, because it reads them.
            view.setVisibility(TextUtils.isEmpty(view.getText()) ? View.GONE : View.VISIBLE);
        }
    }
}
