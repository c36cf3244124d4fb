/*
 * Declares a generic factory type for cursor description item adapters, with no methods.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;

public interface CursorDescriptionItemAdapterFactory<T extends AbstractCursorDescriptionItem> {
}
