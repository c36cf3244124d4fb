/*
 * Plain holder of one search result row's view references, tied to the adapter given at
 * construction; the view fields are filled in after it is created.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one search result row.
 */
class ContactSearchResultsActivity$ContactSearchResultAdapter$ViewHolder {
    final ContactSearchResultsActivity$ContactSearchResultAdapter adapter;
    TextView displayName;
    ImageView contactPicture;
    ImageView favoriteStar;
    LinearLayout contactContainer;

    private ContactSearchResultsActivity$ContactSearchResultAdapter$ViewHolder(
            ContactSearchResultsActivity$ContactSearchResultAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Package-visible constructor: the byte argument is ignored, and the adapter is passed on to
     * the private constructor.
     */
    ContactSearchResultsActivity$ContactSearchResultAdapter$ViewHolder(
            ContactSearchResultsActivity$ContactSearchResultAdapter adapter, byte b) {
        this(adapter);
    }
}
