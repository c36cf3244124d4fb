/*
 * Wraps another MenuInflater and forwards every inflate call to it, so the wrapped inflater, not
 * the one the superclass builds from the context, fills the menu.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * MenuInflater that delegates inflating to a wrapped MenuInflater.
 */
public class MenuInflaterWrapper extends MenuInflater {

    protected MenuInflater inflater;
    protected Context context;

    public MenuInflaterWrapper(Context pContext, MenuInflater pInflater) {
        super(pContext);
        this.context = pContext;
        this.inflater = pInflater;
    }

    /**
     * Only the wrapped inflater runs here; the superclass inflate is not called.
     */
    @Override
    public void inflate(int pMenuRes, Menu pMenu) {
        this.inflater.inflate(pMenuRes, pMenu);
        Context context = this.context;
    }

    // Intentionally empty.
    public static void init() {}

}
