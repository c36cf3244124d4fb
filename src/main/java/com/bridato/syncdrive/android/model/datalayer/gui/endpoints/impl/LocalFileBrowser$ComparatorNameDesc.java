/*
 * Orders description items by title in reverse alphabetical order, ignoring case, by negating
 * compareToIgnoreCase. sortDescriptions picks it when sorting by name descending.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.Comparator;

class LocalFileBrowser$ComparatorNameDesc implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        DescriptionItem item1 = (DescriptionItem) obj1;
        DescriptionItem item2 = (DescriptionItem) obj2;
        return 0 - item1.getTitle().compareToIgnoreCase(item2.getTitle());
    }
}
