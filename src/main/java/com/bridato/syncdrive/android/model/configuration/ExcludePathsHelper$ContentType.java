package com.bridato.syncdrive.android.model.configuration;

/**
 * Each value has its own include and exclude rule lists.
 */
public enum ExcludePathsHelper$ContentType {
    PICTURES, VIDEOS, MUSIC, DOCUMENTS
}
