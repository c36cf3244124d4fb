package com.bridato.syncdrive.android.model.configuration;

import android.os.Build;

/**
 * Cache and thumbnail sizing derived from the device's storage, RAM and screen.
 */
public interface DeviceProperties {
    /**
     * 2.42 on API 11 and later, 2.52 below.
     */
    public static final float SCALE_FACTOR = Build.VERSION.SDK_INT >= 11 ? 2.42f : 2.52f;
    long getFileCacheSize();

    int getThumbnailWidth();

    int getThumbnailHeight();

    long getMaxFileCacheSize();

    long getMaxCacheSize();

    boolean isThumbnailSwapEnabled();

    long getMinFileCacheSize();

    int getThumbnailQuality();

    int getMaxThumbnailSize();

    int getSwapQuality();

    float getScaleFactor();
}
