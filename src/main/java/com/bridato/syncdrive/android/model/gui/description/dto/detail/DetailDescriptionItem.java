/*
 * Base detail record that pairs a DescriptionItem with a uid. Subclasses override acceptVisitor so
 * that each reaches its own visit overload on the visitor.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

public class DetailDescriptionItem {

    protected DescriptionItem item;

    private String uid;

    public final DescriptionItem getItem() {
        return item;
    }

    public final void setItem(final DescriptionItem item) {
        this.item = item;
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(final String uid) {
        this.uid = uid;
    }

    public void acceptVisitor(final Converter converter, final CsDaoOperation daoOperation,
            final DetailDescriptionVisitor visitor) {
        // Without an override only reset runs, so a plain DetailDescriptionItem never gets a visit
        // call.
        visitor.reset();
    }
}
