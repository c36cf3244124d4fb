/*
 * Callbacks for a picker's host: enabling its action, and receiving a picked description item or a
 * chosen name.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public interface ContentPicker {
    public void setActionEnabled(boolean enable);

	public void onDescriptionPicked(DescriptionItem descriptionItem);

	public void onNameChosen(String name);
}
