package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.Constants;

public class PickerSongsActivity extends SongsActivity implements Constants {

    /**
     * Opens this activity as a song picker; the result comes back to the caller's onActivityResult
     * under request code 9. Sharing is turned off and the collection name is empty.
     */
    public static void startSongPicker(Activity activity, String title) {
        Intent intent = new Intent(activity, PickerSongsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", false);
        intent.putExtra("name", title);
        intent.putExtra("adapter_type", "SONG");
        intent.putExtra("adapter_view_mode", (byte) 0);
        intent.putExtra("MODE", 1);
        intent.putExtra("collection_name", "");
        intent.putExtra("show_header_view", false);
        activity.startActivityForResult(intent, 9);
    }

    /**
     * Opens this activity as a playlist picker under request code 5. The title doubles as the
     * display name and the collection name.
     */
    public static void startPlaylistPicker(Activity activity, String title) {
        Intent intent = new Intent(activity, PickerSongsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("name", title);
        intent.putExtra("adapter_type", "PLAYLISTS");
        intent.putExtra("adapter_view_mode", (byte) 0);
        intent.putExtra("MODE", 1);
        intent.putExtra("collection_name", title);
        intent.putExtra("show_header_view", false);
        activity.startActivityForResult(intent, 5);
    }
    
    /**
     * Opens this activity as a picker of the songs to add to the playlist of that name, under
     * request code 4.
     */
    public static void launchPicker(Activity activity, String collectionName) {
        Intent intent = new Intent(activity, PickerSongsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", false);
        intent.putExtra("adapter_type", "SONG");
        intent.putExtra("adapter_view_mode", (byte) 0);
        intent.putExtra("MODE", 1);
        intent.putExtra("collection_name", collectionName);
        intent.putExtra("show_header_view", false);
        activity.startActivityForResult(intent, 4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presets a cancelled result so a picker closed without a choice reports RESULT_CANCELED.
        // This is skipped when getExited() is already true.
        if (!getExited()) {
            setResult(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 2 the fragment only sees result code 10; any other result for that
        // request stays with this activity.
        if (requestCode == 2) {
            switch (resultCode) {
            case 10:
                if (listFragment != null) {
                    listFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
            }
        } else if (requestCode == 4 && listFragment != null) {
            listFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key is forwarded to the list fragment.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && listFragment != null) {
            listFragment.onBackKey();
        }
        // The back key still goes on to the default dispatch after the fragment is told, so the
        // fragment cannot consume it.
        return super.dispatchKeyEvent(event);
    }
}
