/*
 * Prepares the SongsActivity intent for one artist's albums before the superclass reads it; each
 * default applies only if the caller gave none.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

/**
 * The albums of one artist (adapter_type ALBUMS with artist_name), opened from the artists list
 * or by the music artist action.
 */
public class ArtistViewPager extends SongsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("adapter_type")) {
            getIntent().putExtra("adapter_type", "ALBUMS");
        }
        if (!getIntent().hasExtra("name")) {
            // The screen's name is copied from artist_name; if that extra is absent too, name is
            // stored as null.
            getIntent().putExtra("name", getIntent().getStringExtra("artist_name"));
        }
        if (!getIntent().hasExtra("MODE")) {
            getIntent().putExtra("MODE", 1);
        }
        super.onCreate(savedInstanceState);
    }
}
