/*
 * A clickable span that forwards its tap, with the same widget, to the fragment's own onClick, so
 * the link and the text share one handler.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The "upgrade now" link in the meter's text: a tap acts as a tap on the upgrade text itself.
 */
class StorageMeterFragment$1 extends ClickableSpan {
    final StorageMeterFragment fragment;

    StorageMeterFragment$1(StorageMeterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        fragment.onClick(widget);
    }
}
