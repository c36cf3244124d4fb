/*
 * Marks an item as a document: it shows the inherited title, reports the file type "DOCUMENT", and
 * dispatches to the visitor overload for this type.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class DocumentDescriptionItem extends DescriptionItem {

	 private static final long serialVersionUID = 1L;

	@Override
	public String getDisplayedTitle() {
		return getTitle();
	}
	@Override
	public String getFileType() {
        return "DOCUMENT";
    }
	
	@Override
	public void acceptVisitor(DescriptionVisitor visitor, ViewHolder holder){
		visitor.visit(this, holder);
	}
	
}
