/*
 * Holds references to the views of one list row, plus its selection, position, progress and a tag
 * string. Most views are public fields that can be assigned directly or through setters. A second
 * set of role-named getters returns the same fields under other names, so the two sets alias:
 * setDuration, for example, fills what getTitleView returns. setUserName and setTypeOfItem both
 * write tag, so whichever runs last wins.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {

    public LinearLayout layout;
    public ImageView icon;
    public ImageView thumbnail;
    public TextView duration;
    public TextView subtitle;
    public ImageView badge;
    public TextView caption;
    public TextView description;
    public TextView size;
    public TextView date;
    public TextView author;
    public TextView label;
    public TextView extra;
    /**
     * Header, footer and divider are private, so unlike the other views they can only be set
     * through their setters.
     */
    private View header;
    private View footer = null;
    public View menu;
    private View divider;
    public View overflow;
    /**
     * position stays -1 until setPosition is called.
     */
    public boolean selected = false;
    public int position = -1;
    /**
     * Written by both setUserName and setTypeOfItem, so it holds the value from whichever ran
     * last.
     */
    public String tag;

    public float progress = 0.0f;

    /**
     * All views start null and must be assigned before any getter returns something usable.
     */
    public ViewHolder() {
    }

    /**
     * layout has no setter; being public, it is assigned directly.
     */
    public final LinearLayout getLayout() {
        return layout;
    }

    public final ImageView getIcon() {
        return icon;
    }

    public final void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public final ImageView getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(ImageView thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final TextView getDuration() {
        return duration;
    }

    public final void setDuration(TextView duration) {
        this.duration = duration;
    }

    public final TextView getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(TextView subtitle) {
        this.subtitle = subtitle;
    }

    public final ImageView getBadge() {
        return badge;
    }

    public final void setBadge(ImageView badge) {
        this.badge = badge;
    }

    public final TextView getSize() {
        return size;
    }

    public final void setSize(TextView size) {
        this.size = size;
    }

    public final TextView getDate() {
        return date;
    }

    public final void setDate(TextView date) {
        this.date = date;
    }

    public final TextView getAuthor() {
        return author;
    }

    public final void setAuthor(TextView author) {
        this.author = author;
    }

    public final TextView getDescription() {
        return description;
    }

    public final void setDescription(TextView description) {
        this.description = description;
    }

    public final View getMenu() {
        return menu;
    }

    public final void setMenu(View menu) {
        this.menu = menu;
    }

    public final View getOverflow() {
        return overflow;
    }

    public final void setOverflow(View overflow) {
        this.overflow = overflow;
    }

    public final void setLabel(TextView label) {
        this.label = label;
    }

    public final TextView getLabel() {
        return label;
    }

    public final void setExtra(TextView extra) {
        this.extra = extra;
    }

    public final TextView getExtra() {
        return extra;
    }

    public final View getFooter() {
        return footer;
    }

    public final void setFooter(View footer) {
        this.footer = footer;
    }

    public final void setHeader(View header) {
        this.header = header;
    }

    public final View getHeader() {
        return header;
    }

    /**
     * These final setSelected, setProgress and setUserName methods also implement CursorViewHolder
     * for the subclasses that declare it.
     */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean getSelected() {
        return selected;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return position;
    }

    public final void setProgress(float progress) {
        this.progress = progress;
    }

    public final TextView getCaption() {
        return caption;
    }

    public final void setCaption(TextView caption) {
        this.caption = caption;
    }

    public final void setDivider(View divider) {
        this.divider = divider;
    }

    public final View getDivider() {
        return divider;
    }

    public final void setUserName(String userName) {
        tag = userName;
    }

    /**
     * The type of item of the list the row shows; kept in tag, like the user name.
     */
    public final void setTypeOfItem(String typeOfItem) {
        tag = typeOfItem;
    }

    /**
     * The views by their role in a row: the title is the duration field's view, the thumbnail the
     * icon, the selection overlay the thumbnail field's view, the favorite mark the header, the
     * share-forbidden mark the footer and the background the layout.
     */
    public final TextView getTitleView() {
        // Returns duration, so setDuration is the way to set the title.
        return duration;
    }

    public final TextView getSubtitleView() {
        return subtitle;
    }

    public final TextView getDescriptionView() {
        return description;
    }

    /**
     * Returns icon, so a view set with setIcon appears here as the thumbnail, while getThumbnail
     * returns the overlay.
     */
    public final ImageView getThumbnailView() {
        return icon;
    }

    public final ImageView getOverlayView() {
        return thumbnail;
    }

    /**
     * header and footer double as the favorite and share marks, so setHeader and setFooter set
     * those marks.
     */
    public final View getFavoriteView() {
        return header;
    }

    public final View getShareView() {
        return footer;
    }

    public final View getBackgroundView() {
        return layout;
    }
}
