/*
 * Two values; ApiConfigManager.getAndroidVersion picks one by comparing SDK_INT.
 */
package com.bridato.syncdrive.android.model.configuration;

/**
 * Platform range the app runs on, split at Android 2.0 (API 5).
 */
public enum AndroidVersion {
    BEFORE_2_0_VERSION,
    AFTER_2_0_VERSION
}
