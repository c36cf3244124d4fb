/*
 * One-method callback; the code string is the only detail passed along.
 */
package com.bridato.syncdrive.android.model.application;

/**
 * Told about an error that the user has to see, by its error code (such as "err_backup_aborted").
 */
public interface ErrorListener {
    void onError(String errorCode);
}
