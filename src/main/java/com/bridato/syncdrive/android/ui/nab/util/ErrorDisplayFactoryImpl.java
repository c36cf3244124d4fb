/*
 * Creates ErrorDisplayer objects bound to a given Activity, and all of them share the one injected
 * DialogFactory. The two overloads differ only in whether a file name is forwarded to the
 * displayer.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating an {@link ErrorDisplayer}.
 */

@Singleton
public class ErrorDisplayFactoryImpl implements ErrorDisplayFactory {

    private final DialogFactory mDialogFactory;

    @Inject
    ErrorDisplayFactoryImpl(DialogFactory dialogFactory) {
        mDialogFactory = dialogFactory;
    }

    @Override
    public ErrorDisplayer newErrorDisplayer(Activity target) {
        return new ErrorDisplayer(mDialogFactory, target);
    }

    @Override
    public ErrorDisplayer newErrorDisplayer(Activity target, String fileName) {
        // Use this overload when the error concerns a specific file. The name is passed on
        // unchanged.
        return new ErrorDisplayer(mDialogFactory, target, fileName);
    }
}
