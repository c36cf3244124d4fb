/*
 * Receives a validator's result: onValidated also gets the validator's listenerId, while
 * onNotValidated gets only the item and tag.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public interface LocalCacheValidator$LocalCacheValidatorListener {
   void onValidated(int id, DescriptionItem item, Object tag);

   void onNotValidated(DescriptionItem item, Object tag);
}
