/*
 * Callback without arguments: the new id is not passed along.
 */
package com.bridato.syncdrive.android.model.application;

/**
 * Told when sign-in returns a user id other than the stored one.
 */
public interface LcidChangeListener {
    void onLcidChanged();
}
