/*
 * Detail record for a collection that holds a name, a date and an item count, and hands itself to
 * the visitor's collection overload.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

import java.util.Date;

public class CollectionDetailDescriptionItem extends DetailDescriptionItem {
    private int count;

    private String name;

    private Date date;

    public final void setDate(final Date date) {
        this.date = date;
    }

    public final Date getDate() {
        // Returns the stored date, or null if none was set.
        Date result = null;
        if (date != null) {
            result = date;
        }
        return result;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public final void acceptVisitor(final Converter converter, final CsDaoOperation daoOperation,
            final DetailDescriptionVisitor visitor) {
        // Selects the visitor overload for CollectionDetailDescriptionItem, where the base class
        // would only reset the visitor.
        visitor.visit(converter, daoOperation, this);
    }

    public final void setName(final String name) {
        this.name = name;

    }
}
