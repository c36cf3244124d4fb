/*
 * Orders description items by creation date, latest first, by negating the dates' compareTo
 * result. sortDescriptions picks it for descending creationDate or versionCreated sorting.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.Comparator;

class LocalFileBrowser$ComparatorDateDesc implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        DescriptionItem item1 = (DescriptionItem) obj1;
        DescriptionItem item2 = (DescriptionItem) obj2;
        return 0 - item1.getCreationDate().compareTo(item2.getCreationDate());
    }
}
