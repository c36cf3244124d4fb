/*
 * Declares the device-dependent limits used to size caches, thumbnails, pages and item counts.
 * SCALE_FACTOR is fixed when the interface is initialised: 2.42 on Honeycomb or later, 2.52 on
 * earlier API levels.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.os.Build;

public interface DeviceProperties {
    public static final float SCALE_FACTOR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 2.42f : 2.52f;
    long getBitmapDiskCacheSize();

    int getThumbnailSize();

    int getThumbnailHeight();

    long getListDiskCacheSize();

    long getIndexerDiskCacheSize();

    boolean isThumbnailSwappingEnabled();

    long getMaxPreviewCacheSize();

    int getMaxAllowedDCCount();

    int getMaxAllowedItemsCount();

    int getPageSize();

    float getThumbnailCacheScale();

    int getMinimumSize();

    boolean isCompactDevice();

    int getDeviceClass();

    int getHeapSize();

    int getMaxItems();

    String getAddress();
}
