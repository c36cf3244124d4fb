/*
 * Root of the endpoint interfaces, each of which inherits cancel; T bounds the item type that
 * sub-interfaces deliver.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;

public interface EndPoint<T extends AbstractDescriptionItem> {

    public void cancel();
}
