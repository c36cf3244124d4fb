package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class MovieDetailDescriptionItem extends DetailDescriptionItem {

    private Date expiryDate;

    private String description;

    private Date date;

    private String title;

    private String resolution;

    /**
     * Starts as a new ContentPermission so isCopyrighted works before setPermission is called.
     * Passing null to setPermission makes isCopyrighted throw NullPointerException.
     */
    private ContentPermission permission = new ContentPermission();

    /**
     * getDate and setDate share the field named expiryDate, so getDate returns whatever was passed
     * to setDate.
     */
    public final Date getDate() {
        return expiryDate;
    }

    public final void setDate(final Date date) {
        expiryDate = date;
    }

    /**
     * getExpiryDate and setExpiryDate share the field named date, separate from the one that
     * getDate reads.
     */
    public final Date getExpiryDate() {
        return date;
    }

    public final void setExpiryDate(final Date date) {
        this.date = date;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public final void acceptVisitor(final Converter converter, final CsDaoOperation daoOperation,
            final DetailDescriptionVisitor visitor) {
        // The static type of this picks the movie overload of visit instead of the base class
        // reset.
        visitor.visit(converter, daoOperation, this);
    }

    public final boolean isCopyrighted() {
        return permission.isCopyrigthed();
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    public final void setPermission(final ContentPermission permission) {
        this.permission = permission;
    }

    /**
     * Width and height as shown, such as "1280 x 720".
     */
    public final void setResolution(final String resolution) {
        this.resolution = resolution;
    }
}
