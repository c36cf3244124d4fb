/*
 * Picks the title for an item's detail screen, preferring its collection name and falling back to
 * its displayed title.
 */
package com.bridato.syncdrive.android.ui.gui;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Names an item on its details screen: a collection (album, playlist, timeline) by its collection
 * name, any other item by the title it is listed under.
 */
@Singleton
public class DetailTitleHelper {

    @Inject
    public DetailTitleHelper() {
    }

    public final String getItemTitle(DescriptionItem item) {
        String title = item.getCollectionName();
        // A null or empty collection name both fall back; the displayed title is returned as it
        // is, even when empty.
        if (TextUtils.isEmpty(title)) {
            title = item.getDisplayedTitle();
        }
        return title;
    }
}
