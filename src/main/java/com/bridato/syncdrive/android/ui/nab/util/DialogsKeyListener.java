/*
 * A dialog key listener that consumes the search key by returning true for it.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener of the non-cancelable error dialogs: swallows the search key, which would
 * otherwise close them; other keys take their default handling.
 */
public class DialogsKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // false lets every other key, back included, be handled as usual.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
