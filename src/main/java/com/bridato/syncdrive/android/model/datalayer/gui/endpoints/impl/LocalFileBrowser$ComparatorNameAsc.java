/*
 * Orders description items by title alphabetically, ignoring case, so "apple" sorts before
 * "Banana". sortDescriptions picks it when sorting by name ascending.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.Comparator;

class LocalFileBrowser$ComparatorNameAsc implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        DescriptionItem item1 = (DescriptionItem) obj1;
        DescriptionItem item2 = (DescriptionItem) obj2;
        return item1.getTitle().compareToIgnoreCase(item2.getTitle());
    }
}
