/*
 * Forces adapter_type to CONTACTS before BackupActionActivity reads it, overriding anything the
 * caller sent, so the dialog always works on contacts.sync.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

/**
 * The contacts backup action of the stand-alone contacts app: turns the contacts backup on and
 * backs them up.
 */
public class BackupContactAction extends BackupActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("adapter_type", "CONTACTS");
        super.onCreate(savedInstanceState);
    }
}
