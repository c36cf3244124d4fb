/*
 * Each static starter builds an intent through createPickerIntent and starts this activity for a
 * result. The request code tells the caller which pick came back. adapter_type chooses what the
 * grid lists, and collection_name carries the target album or collection, or the path of the items
 * to add. onCreate presets RESULT_CANCELED and copies the picker settings from the intent into the
 * arguments of GridActivity's data fragment.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A grid the user picks items from: pictures or videos to share or to add to an album or a
 * collection, or the album or collection to add items to. The pick comes back to the caller's
 * onActivityResult; closing the picker without a pick gives RESULT_CANCELED.
 */
public class PickerGridActivity extends GridActivity {

    // Request codes the callers' onActivityResult tell apart.
    static final int REQUEST_ADD_PICTURES = 4;
    /**
     * REQUEST_ADD_TO_GROUP serves both the album picker and the collection picker.
     */
    static final int REQUEST_ADD_TO_GROUP = 5;
    static final int REQUEST_SHARE_PICTURES = 6;
    static final int REQUEST_SHARE_MOVIES = 7;
    static final int REQUEST_ADD_MOVIES = 8;

    /**
     * Pictures to share (forSharing) or to pick; title names the picker.
     */
    public static void startPicturePicker(Activity activity, String title, boolean forSharing) {
        // The title names the picker; no collection is given, so collection_name becomes empty.
        activity.startActivityForResult(createPickerIntent(activity, "PICTURE", title, null, forSharing),
                REQUEST_SHARE_PICTURES);
    }

    public static void startMoviePicker(Activity activity, String title, boolean forSharing) {
        activity.startActivityForResult(createPickerIntent(activity, "MOVIE", title, null, forSharing),
                REQUEST_SHARE_MOVIES);
    }

    /**
     * The picture album to add the selected items to.
     */
    public static void startPictureAlbumPicker(Activity activity, String selectedPath) {
        // The selected path travels in collection_name, and no title is passed, so name is stored
        // as null.
        activity.startActivityForResult(createPickerIntent(activity, "PICTURE_ALBUMS", null, selectedPath, false),
                REQUEST_ADD_TO_GROUP);
    }

    /**
     * The video collection to add the selected items to.
     */
    public static void startCollectionPicker(Activity activity, String selectedPath) {
        // Same as the album picker, but the grid lists COLLECTIONS.
        activity.startActivityForResult(createPickerIntent(activity, "COLLECTIONS", null, selectedPath, false),
                REQUEST_ADD_TO_GROUP);
    }

    /**
     * Pictures to add to the album of that name.
     */
    public static void launchPicker(Activity activity, String collectionName) {
        // The same PICTURE grid as the share picker, but not for sharing and with the album name
        // set, returning under code 4.
        activity.startActivityForResult(createPickerIntent(activity, "PICTURE", null, collectionName, false),
                REQUEST_ADD_PICTURES);
    }

    /**
     * Videos to add to the collection of that name.
     */
    public static void launchMovePicker(Activity activity, String collectionName) {
        // Mirrors launchPicker for the MOVIE grid, returning under REQUEST_ADD_MOVIES.
        activity.startActivityForResult(createPickerIntent(activity, "MOVIE", null, collectionName, false),
                REQUEST_ADD_MOVIES);
    }

    /**
     * Every starter goes through here, so all pickers share is_picker true and MODE 1; only the
     * type, title, collection name and sharing flag vary.
     */
    private static Intent createPickerIntent(Activity activity, String adapterType, String title,
            String collectionName, boolean forSharing) {
        Intent intent = new Intent(activity, PickerGridActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", forSharing);
        intent.putExtra("adapter_type", adapterType);
        intent.putExtra("name", title);
        intent.putExtra("MODE", 1);
        // A null collection name is stored as the empty string, so readers of intents from these
        // starters never see null there.
        intent.putExtra("collection_name", collectionName != null ? collectionName : "");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setResult(RESULT_CANCELED, null);
        // dataFragment comes from GridActivity; when it or its arguments are missing, the picker
        // settings are not applied.
        if (dataFragment != null && dataFragment.getArguments() != null) {
            // The grid's list takes the picker settings before it is created.
            Bundle args = dataFragment.getArguments();
            args.putBoolean("is_picker", true);
            // The values are reread from the intent, so a caller that skipped the starters gets
            // false and null.
            args.putBoolean("is_picker_for_sharing", getIntent().getBooleanExtra("is_picker_for_sharing", false));
            args.putString("collection_name", getIntent().getStringExtra("collection_name"));
            // The header view is always turned off in picker mode.
            args.putBoolean("show_header_view", false);
        }
    }

    @Override
    protected void enableSlidingMenu(int menuId) {
        // A picker has no sliding menu.
    }

    @Override
    public String getActionTag() {
        // An empty action tag, as in the document picker.
        return "";
    }
}
