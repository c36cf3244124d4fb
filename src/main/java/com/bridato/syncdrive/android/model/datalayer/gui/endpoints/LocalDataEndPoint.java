/*
 * A DataEndPoint fixed to DescriptionItem that adds fetchLocalItems. That method takes a Context,
 * an item list and a selection string and returns void, so any result must come back through its
 * arguments.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

public interface LocalDataEndPoint extends DataEndPoint<DescriptionItem> {

    public void fetchLocalItems(Context context, List<DescriptionItem> items,
            String selection);
}
