/*
 * Describes a movie entry. It reports the type "MOVIE", shows its title as the display text, and
 * hands itself to the visitor's movie overload so the visitor renders it into the holder. It also
 * carries a duration string and an optional thumbnail bitmap.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class MovieDescriptionItem extends MediaDescriptionItem {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so serialization skips the bitmap; after deserialization it is null until set
     * again.
     */
    private transient Bitmap thumbNailBitmap;
    private String mDuration;

    /**
     * @return the mDuration
     */
    public String getDuration() {
        return mDuration;
    }

    /**
     * @param aDuration
     *            the mDuration to set
     */
    public void setDuration( final String aDuration ) {
        mDuration = aDuration;
    }

    @Override
    public String getFileType() {
        return "MOVIE";
    }

    @Override
    public String getDisplayedTitle() {
        return getTitle();
    }

    @Override
    public void acceptVisitor(final DescriptionVisitor visitor,
            final ViewHolder holder) {
        // Because this has the static type MovieDescriptionItem, Java picks the movie-specific
        // visit overload at compile time.
        visitor.visit(this, holder);
    }

    public void setThumbNailBitmap(Bitmap thumbNailBitmap) {
        this.thumbNailBitmap = thumbNailBitmap;
    }

    public Bitmap getThumbNailBitmap() {
        return thumbNailBitmap;
    }

}
