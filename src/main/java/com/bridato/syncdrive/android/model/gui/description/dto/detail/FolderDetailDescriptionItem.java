/*
 * Detail record for a folder, holding a name, a date and a child count, that sends itself to the
 * visitor's folder overload.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class FolderDetailDescriptionItem extends DetailDescriptionItem {
    /**
     * Starts at 0, so a folder whose count is never set reports zero items.
     */
    private int count = 0;

    private Date date;

    private String name;

    public final Date getDate() {
        return date;
    }

    public final void setDate(final Date date) {
        this.date = date;
    }

    @Override
    public final void acceptVisitor(final Converter converter, final CsDaoOperation daoOperation,
            final DetailDescriptionVisitor visitor) {
        // The static type of this picks the folder overload of visit instead of the base class
        // reset.
        visitor.visit(converter, daoOperation, this);
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

    public final void setName(final String name) {
        this.name = name;
    }
}
