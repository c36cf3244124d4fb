/*
 * When the editor action comes with a key-down event (action 0), passes the trimmed text of the
 * recipients input to the fragment as a typed recipient and consumes the action; a null event is
 * left unhandled.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

class ShareMetaDataFragment$1 implements TextView.OnEditorActionListener {
    final ShareMetaDataFragment fragment;

    ShareMetaDataFragment$1(ShareMetaDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (event != null && event.getAction() == 0) {
            this.fragment.addTypedRecipient(this.fragment.recipientsInput.getText().toString().trim());
            handled = true;
        }
        return handled;
    }
}
