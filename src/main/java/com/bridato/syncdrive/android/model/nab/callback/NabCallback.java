package com.bridato.syncdrive.android.model.nab.callback;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;

/**
 * The name the screens use for a NabResultHandler.
 */
public interface NabCallback extends NabResultHandler {
}
