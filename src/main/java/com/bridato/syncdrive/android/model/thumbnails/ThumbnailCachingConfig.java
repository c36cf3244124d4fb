/*
 * Derives thumbnail sizes and pool sizes from ApiConfigManager values and DeviceProperties, and
 * supplies fixed counts for workers, prefetch and retries. getThumbnailSize combines tile size and
 * tile spacing with a 42-pixel default. The pool getters scale the configured thumbnail cache size
 * and fall back to constants when it is zero or less. The static getScreenDimensions converts the
 * default display's pixel size to density-independent units.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class to determine the thumbnail dimensions from the API
 * configuration and the current device parameters.
 */
@Singleton
public class ThumbnailCachingConfig {

    private final ApiConfigManager apiConfig;
    private final DeviceProperties deviceProperties;

    private final static int DEFAULT_PREFETCH_CNT = 5;

    private final static int DEFAULT_RETRY_CNT = 5;

    private final static int DEFAULT_THREAD_CNT = 3;

    @Inject
    public ThumbnailCachingConfig(ApiConfigManager apiConfig, DeviceProperties deviceProperties) {
        super();
        this.apiConfig = apiConfig;
        this.deviceProperties = deviceProperties;
    }

    /**
     * Worked example: tile size 30 and spacing 10 give 30, doubled to 60, which lies inside
     * 42..84. If the device minimum size isn't 64, a compact device gets 60*0.75=45, or 36 on a
     * tablet. A non-compact device gets 40, which is below 42 and falls back to 42. When the
     * minimum size is exactly 64, the clamped value is returned unchanged.
     */
    final int getThumbnailSize() {

        final int DEFAULT_THUMBNAIL_SIZE = getDefaultSize();
        final int DENSITY_FACTOR = 2;
        final int THUMBNAIL_SIZE_MAX = DEFAULT_THUMBNAIL_SIZE * DENSITY_FACTOR;
        int sz = apiConfig.getThumbnailTileSize();
        int mTileSpacing = apiConfig.getTileSpacing();
        sz = Math.max(sz, mTileSpacing);
        sz = Math.max(DEFAULT_THUMBNAIL_SIZE, sz * DENSITY_FACTOR);
        sz = Math.min(THUMBNAIL_SIZE_MAX, sz);
        int deviceIsde = deviceProperties.getMinimumSize();
        boolean isCompactDevice = deviceProperties.isCompactDevice();
        int finalSz = sz;
        if (deviceIsde != 64) {
            if (sz != DEFAULT_THUMBNAIL_SIZE) {
                // A scaled size that doesn't exceed the default becomes 0, and the next step turns
                // 0 into the default.
                finalSz = isCompactDevice ? (int) (sz * 0.75F) > DEFAULT_THUMBNAIL_SIZE ? (int) (sz * 0.75F)
                        : 0
                        : (int) (sz * 0.67F) > DEFAULT_THUMBNAIL_SIZE ? (int) (sz * 0.67F)
                                : 0;
            }
            finalSz = finalSz == 0 ? DEFAULT_THUMBNAIL_SIZE : finalSz;
            finalSz = (int) (apiConfig.isTablet() ? finalSz * 0.8f : finalSz);
        }

        return finalSz;
    }

    static int getDefaultSize() {
        return 42;
    }

    final int getPoolSize() {
        int pendingReqCnt = apiConfig.getThumbnailCacheSize();
        // E.g. a cache size of 50 gives 35 pooled items; zero or negative gives 20.
        return pendingReqCnt > 0 ? (int) (pendingReqCnt * .7) : 20;
    }

    final int getPoolCapacity() {

        int itemCount = apiConfig.getThumbnailCacheSize();
        // E.g. a cache size of 50 gives 500; zero or negative gives 300.
        return itemCount > 0 ? (itemCount * 10) : 300;

    }

    static int getPrefetchCount() {
        return DEFAULT_PREFETCH_CNT;
    }

    static int getThreadCount() {
        return DEFAULT_THREAD_CNT;
    }

    static int getRetryCount() {
        return DEFAULT_RETRY_CNT;
    }

    final void setCacheSize(int size) {

        apiConfig.setThumbnailCacheSize(size);

    }

    public final int getThumbnailWidth() {

        return apiConfig.getThumbnailWidth();

    }

    public final int getThumbnailHeight() {
        return apiConfig.getThumbnailHeight();
    }

    /**
     * Converts the dimension resource to whole pixels and raises it to the device minimum size if
     * it is smaller.
     */
    public final int getMinDimension(Context context, int dimenId) {
        int minDim = deviceProperties.getMinimumSize();
        int dim = (int) context.getResources().getDimension(dimenId);
        return dim < minDim ? minDim : dim;
    }

    public final int getDeviceClass() {

        return deviceProperties.getDeviceClass();
    }

    public static int[] getScreenDimensions(Context context) {
        DisplayMetrics dmetrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dmetrics);

        int[] dimension = new int[2];
        // Dense screens divide by 85% of the density; e.g. 1080 px at density 3.0 gives 1080/2.55,
        // truncated to 423 rather than the plain 360. Returns width first, then height.
        if (dmetrics.density >= 2.0f) {
            dimension[0] = (int) ((dmetrics.widthPixels / (dmetrics.density * .85f)));
            dimension[1] = (int) ((dmetrics.heightPixels / (dmetrics.density * .85f)));
        } else {
            dimension[0] = (int) (dmetrics.widthPixels / dmetrics.density);
            dimension[1] = (int) (dmetrics.heightPixels / dmetrics.density);
        }
        return dimension;

    }
}
