/*
 * Single-method hook that a TV operation calls to refresh credentials first.
 */
package com.bridato.syncdrive.android.model.tv;

/**
 * Brings the stored credentials up to date before each attempt of a TV operation.
 */
public interface TVHelper$CredentialsUpdater {

    void updateCredentials();
}
