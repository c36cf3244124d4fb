/*
 * Base for media items: it adds a share address field and a capture date, with accessors for the
 * date only, on top of DescriptionItem.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.util.Date;

public class MediaDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 1L;
    protected String mShareMediaAddr;
    protected Date mDateTaken;

    public void setDateTaken(final Date dateTaken) {
        mDateTaken = dateTaken;
    }

    public Date getDateTaken() {
        return mDateTaken;
    }
}
