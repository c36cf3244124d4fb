/*
 * Builds on the list screen the parent creates in onCreate, then copies into that fragment's
 * arguments only the collection keys listed in COLLECTION_KEYS, leaving out every other extra.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import java.util.Arrays;

import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

/**
 * The songs of one album, artist, genre or playlist (adapter_type SONG_WITH_SPECIFIC_*), in a
 * list. Besides the settings of a list screen, it hands the collection's artist, genre, playlist
 * name and album art on to the list.
 */
public class SongsActivity extends ListActivity {

    /**
     * Extras not in this list never reach the fragment through this copy.
     */
    private static final String[] COLLECTION_KEYS = { "artist_name", "genre_name", "playlist_name",
            "album_art_path", "number_of_elements", "group_description_item_key", "use_pagination",
            "show_album_art_header_view", "show_header_view", "adapter_view_mode" };

    protected DataViewFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragment comes from the parent's onCreate. Without it there are no arguments to extend.
        if (getExited() || fragment == null) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        Bundle args = fragment.getArguments();
        if (extras != null && args != null) {
            // retainAll trims this copy, not the intent's own bundle. For example, extras holding
            // artist_name and share_uid add only artist_name to the args.
            Bundle collection = new Bundle(extras);
            collection.keySet().retainAll(Arrays.asList(COLLECTION_KEYS));
            // putAll overwrites arguments with the same key, so the intent's values win.
            args.putAll(collection);
        }
        if (fragment instanceof DataViewFragment) {
            listFragment = (DataViewFragment) fragment;
        }
    }

    @Override
    public String getActionTag() {
        // A collection of songs is not a screen the app starts again on.
        return "";
    }
}
