/*
 * Detail record for a picture that holds a name, a creation date, a last-modified date and a
 * resolution string, and sends itself to the visitor's picture overload.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class PictureDetailDescriptionItem extends DetailDescriptionItem {
    private Date date;

    private String name;

    /**
     * Kept apart from date, so the creation time and the last-modified time can differ.
     */
    private Date modifiedDate;

    private String resolution;

    public final Date getDate() {
        return date;
    }

    public final void setDate(final Date date) {
        this.date = date;
    }

    @Override
    public final void acceptVisitor(final Converter converter, final CsDaoOperation daoOperation,
            final DetailDescriptionVisitor visitor) {
        // The static type of this picks the picture overload of visit instead of the base class
        // reset.
        visitor.visit(converter, daoOperation, this);
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final void setModifiedDate(final Date lastModified) {
        this.modifiedDate = lastModified;
    }

    public final Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Width and height as shown, such as "1024 x 768".
     */
    public final String getResolution() {
        return resolution;
    }

    public final void setResolution(final String resolution) {
        this.resolution = resolution;
    }
}
