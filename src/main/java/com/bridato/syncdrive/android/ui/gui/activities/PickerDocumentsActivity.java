/*
 * startDocumentPicker builds the document picker intent and launches it for a result. As a
 * ListActivity, the picker shows the DOCUMENT list, presets RESULT_CANCELED, drops the sliding
 * menu and reports an empty action tag.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A list of the user's documents to pick from, for instance to share them. The pick comes back to
 * the caller's onActivityResult under request code 10; closing the picker gives RESULT_CANCELED.
 */
public class PickerDocumentsActivity extends ListActivity {

    static final int REQUEST_SHARE_DOCUMENTS = 10;

    public static void startDocumentPicker(Activity activity, String title, boolean forSharing) {
        Intent intent = new Intent(activity, PickerDocumentsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", forSharing);
        intent.putExtra("adapter_type", "DOCUMENT");
        intent.putExtra("name", title);
        intent.putExtra("MODE", 1);
        // No collection is targeted, so collection_name is the empty string rather than absent.
        intent.putExtra("collection_name", "");
        activity.startActivityForResult(intent, REQUEST_SHARE_DOCUMENTS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancel result is set only when the activity stays; a later pick can overwrite it.
        if (!getExited()) {
            setResult(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void enableSlidingMenu(int menuId) {
        // A picker has no sliding menu.
    }

    @Override
    public String getActionTag() {
        // An empty tag replaces the superclass's action tag for pickers.
        return "";
    }
}
