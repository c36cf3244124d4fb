package com.bridato.syncdrive.android.model;

/**
 * Marker interface with no members; nested types sit in separate files.
 */
public interface Constants {
}
