/*
 * Holds the views and state of one share row and implements CursorViewHolder itself instead of
 * extending ViewHolder. The views are public fields assigned directly, and the three setters only
 * store values. The user name gets its own field rather than sharing a tag string as ViewHolder
 * does.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;

public class ShareViewHolder implements CursorViewHolder {

    public TextView subtitleView;
    public TextView titleView;
    public View root;
    public ImageView shareIcon;
    public View actionsPanel;
    public TextView timeText;
    public TextView countText;
    public View divider;
    public View shareRow;
    public float progress = 0.0f;
    public ImageView statusIcon;
    public ImageView arrowIcon;
    public ImageView lockIcon;

    public boolean selected;
    public String userName;

    public View leftPanel;
    public View rightPanel;
    public SlidesView slides;

    @Override
    public final void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public final void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
