/*
 * Callback for a click on a share's resource, given the share and its group position.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;

public interface ShareVisitor$OnResourceClickListener {
   void onResourceClick(ShareDescriptionItem share, int groupPosition);
}
