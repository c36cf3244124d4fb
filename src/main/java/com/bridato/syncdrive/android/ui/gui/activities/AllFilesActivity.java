/*
 * Fills in default intent extras before ListActivity reads them: adapter_type ALL and MODE 1, each
 * only when the caller left it out.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

/**
 * All the user's files in the cloud, in a list (adapter_type ALL unless the caller names
 * another).
 */
public class AllFilesActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("adapter_type")) {
            getIntent().putExtra("adapter_type", "ALL");
        }
        if (!getIntent().hasExtra("MODE")) {
            getIntent().putExtra("MODE", 1);
        }
        // Runs after the defaults are written, so the superclass sees the filled-in intent.
        super.onCreate(savedInstanceState);
    }
}
