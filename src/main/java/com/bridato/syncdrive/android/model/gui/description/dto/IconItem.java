/*
 * Display holder that pairs a drawable icon with a title fixed in the constructor and a mutable
 * size. It is final and has final accessors, so it cannot be extended.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.graphics.drawable.Drawable;

public final class IconItem {
    private Drawable icon;

    private String title;

    private String description;

    private long size;

    public IconItem(String title) { this.title = title; }

    public final void setIcon(Drawable icon) { this.icon = icon; }
    public final Drawable getIcon() { return icon; }
    public final String getTitle() { return title; }
    public final String getDescription() { return description; }

    public final void setSize(long size) { this.size = size; }
    public final long getSize() { return size; }

}
