/*
 * Derives cache sizes, thumbnail dimensions and list limits from the screen size class, the data
 * partition size and the total RAM. The constructor fixes the compact flag and thumbnail size
 * once, from the screen class and the bitmap cache size; disk cache sizes are recomputed from
 * storage on every call. RAM is read on the first RAM-dependent call through loadRamSize, then
 * scales the DC count, page size, item count and thumbnail cache scale in three tiers: at least 1
 * GB, 512 MB to 1 GB, and below 512 MB.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.StatFsFactory;

import java.io.File;
import java.io.RandomAccessFile;

import javax.inject.Inject;

public class DevicePropertiesImpl implements DeviceProperties {

    private int thumbnailWidth = 0;

    private int thumbnailHeight = 0;

    private final Environment environment;

    private final StatFsFactory statFsFactory;

    private Context context;

    private final Log log;

    private volatile boolean thumbnailSwapEnabled;

    private volatile long totalRamBytes = -1;

    private boolean isLargeDevice;

    private final boolean compactDevice;

    private final int deviceClass;

    @Inject
    public DevicePropertiesImpl(Context context, final Log log, final Environment environment,
            final StatFsFactory statFsFactory,
            Configuration configuration) {
        this.context = context;
        this.log = log;
        this.environment = environment;
        this.statFsFactory = statFsFactory;
        
        // Keeps only the size bits of screenLayout; small and undefined screens fail the candidate
        // test below.
        int displayCategory = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        
        boolean isLargeCandidate0 = (displayCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE
                            || displayCategory == Configuration.SCREENLAYOUT_SIZE_LARGE
                            || displayCategory == Configuration.SCREENLAYOUT_SIZE_NORMAL);
        this.log.debug("DevicePropertiesImpl", "mIsLargeCandidate0: %b, displayCategory: %d", isLargeCandidate0,
                displayCategory);
        // At most 52428800, so the cast to int keeps the value.
        int allowedFileCacheSize = (int) getBitmapDiskCacheSize();
        this.log.debug("DevicePropertiesImpl", "allowedFileCacheSize: %d", allowedFileCacheSize);
        // Needs a bitmap cache of at least 15 MB, which getBitmapDiskCacheSize gives only when
        // storage is at least 1258291200 bytes (15728640 / 0.0125). Example: 2 GB storage gives
        // about 26.8 MB, so a normal or larger screen qualifies.
        boolean isLargeCandidate = isLargeCandidate0 & (allowedFileCacheSize >= 15728640L);
        compactDevice = !isLargeCandidate;
        deviceClass = displayCategory;
        this.log.debug("DevicePropertiesImpl", "mIsLargeCandidate: %b", isLargeCandidate);
        // Width and height pairs: 164x360 or 128x300 for large candidates, 64x180 for compact
        // devices; the height may grow below.
        if(isLargeCandidate) {
            if(isLargeDevice) {
                thumbnailWidth = 164;
                thumbnailHeight = 360;
            } else {
                thumbnailWidth = 128;
                thumbnailHeight = 300;
            }
        } else {
              thumbnailWidth = 64;
              thumbnailHeight = 180;
        }
        
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            Display display = wm.getDefaultDisplay();
            int shortSide = 0;
            // API 13 and later read the size through getSize; older levels use getWidth and
            // getHeight.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);

                shortSide = size.x > size.y ? size.y : size.x;
            } else {
                int width = display.getWidth();
                int height = display.getHeight();
                shortSide = width > height ? height : width;   
            }
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Converts the short side from pixels to dp. Example: 1080 px at density 3.0 gives 360
            // dp, which replaces a height of 300.
            int dpShortSide =(int) (shortSide / metrics.density);
            if(dpShortSide > thumbnailHeight) {
                thumbnailHeight =  dpShortSide;
            }
        }
    }

    /**
     * -1 marks RAM as not yet read; readTotalRam never returns less than 256 MB, so the marker is
     * never stored back.
     */
    private void loadRamSize() {
        if(totalRamBytes == -1) {
            synchronized (this) {
                totalRamBytes = readTotalRam();
                // Swapping is on only from Honeycomb onward and with at least 512 MB of RAM.
                thumbnailSwapEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || totalRamBytes < 536870912L ? false : true;
                log.debug("DevicePropertiesImpl", "mThumbnailSwapEnabled: %b", thumbnailSwapEnabled);
            }  
        }
        
    }

    @Override
    public final long getBitmapDiskCacheSize() {
        // 1.25% of storage clamped to 5–50 MB; below 900 MB it stays 5 MB and above 4 GB it is 50
        // MB. Example: 1 GB gives about 13.4 MB, 2 GB about 26.8 MB.
        long cacheSize = 5242880L;
        long totalSize = getStorageTotalBytes();
        if (totalSize < 943718400L) {
            // small storage keeps the minimum size
        } else if (totalSize > 4294967296L) {
            cacheSize = 52428800L;
        } else {
            cacheSize = (long) (totalSize * 0.0125);
            cacheSize = Math.max(cacheSize, 5242880L);
            cacheSize = Math.min(cacheSize, 52428800L);
        }
        return cacheSize;
    }

    private long getStorageTotalBytes() {
        // get the total storage.
        File path = environment.getDataDirectory();
        StatFs stat = statFsFactory.createStatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Both counts are widened to long before multiplying, so large partitions do not overflow
        // int.
        return totalBlocks * blockSize;
    }

    @Override
    public final int getThumbnailSize() {
        return thumbnailWidth;
    }

    @Override
    public final long getListDiskCacheSize() {
        // Half the rates of getBitmapDiskCacheSize: 0.625% clamped to 2.5–15 MB. Example: 2 GB gives
        // about 13.4 MB.
        long maxCacheSize = 2621440L;
        long totalSize = getStorageTotalBytes();
        if (totalSize < 943718400L) {
            // small storage keeps the minimum size
        } else if (totalSize > 4294967296L) {
            maxCacheSize = 15728640L;
        } else {
            maxCacheSize = (long) (totalSize * 0.00625);
            maxCacheSize = Math.max(maxCacheSize, 2621440L);
            maxCacheSize = Math.min(maxCacheSize, 15728640L);
        }
        return maxCacheSize;
    }

    @Override
    public final boolean isThumbnailSwappingEnabled() {
        loadRamSize();
        return thumbnailSwapEnabled;
    }

    @SuppressLint("NewApi")
    private long readTotalRam() {
        // 256 MB is used when /proc/meminfo cannot be read or parsed.
        long size = 268435456L;
        /*
         * /proc/meminfo entries follow this format: MemTotal: 362096 kB
         */
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            // Get the Number value from the string
            String[] strs = load.split(" kB");
            String[] parts = strs[0].split(" ");
            size = Long.parseLong(parts[parts.length - 1]) * 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On API 16 and later, totalMem from ActivityManager replaces the meminfo value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if(am != null) {
                am.getMemoryInfo(mi);
                size = (mi.totalMem);
                log.debug("DevicePropertiesImpl", "version 16,  memoryInfo.totalMem: %d",mi.totalMem);
            } 
        }
        // Values below 256 MB are raised to 256 MB, so the tiers below never see less.
        if(size < 268435456L) {
            log.debug("DevicePropertiesImpl", "The read tm is less than MIN_DEFAULT_RAM_SIZE: %d, correct it now",268435456L);
            size = 268435456L;
        }
        log.debug("DevicePropertiesImpl", "ram size: %d",size);
        return size;
    }

    @Override
    public final long getMaxPreviewCacheSize() {
        return getBitmapDiskCacheSize();
    }

    @Override
    public final long getIndexerDiskCacheSize() {
        return getListDiskCacheSize();
    }

    @Override
    public final int getMaxAllowedDCCount() {
        loadRamSize();
        // Examples: 768 MB gives 72 × 0.75 = 54; 256 MB gives 28.8 × 0.5 = 14.4, cut to 14, the
        // lowest possible value.
        if(totalRamBytes >= 1073741824L) {
            return 72;
        } else if(totalRamBytes >= 536870912L 
                                        && totalRamBytes < 1073741824L) {

            return (int)(72.0f * ((float)totalRamBytes / 1073741824f));
        } 
        return (int)(28.8 * totalRamBytes / 5.36870912E08);
    }

    @Override
    public final int getPageSize() {
        loadRamSize();
        // Examples: 768 MB gives 39; 256 MB gives 10.
        if(totalRamBytes >= 1073741824L) {
            return 52;
        } else if(totalRamBytes >= 536870912L 
                                        && totalRamBytes < 1073741824L) {
            return (int)(52.0f * ((float)totalRamBytes / 1073741824f));
        } 
        return (int)(20.8 * totalRamBytes / 5.36870912E08);
        
    }

    @Override
    public final float getThumbnailCacheScale() {
        loadRamSize();
        // With SCALE_FACTOR 2.42: 512 MB gives max(1.815, 1.21) = 1.815; 256 MB gives min(1.21,
        // 1.815) = 1.21.
        if(totalRamBytes >= 1073741824L) {
            return SCALE_FACTOR;
        } else if(totalRamBytes >= 536870912L 
                                        && totalRamBytes < 1073741824L) {
            // In this tier, the scale follows RAM relative to 1 GB, with a floor of 75% of SCALE_FACTOR.
            return Math.max(SCALE_FACTOR * 0.75f, SCALE_FACTOR * totalRamBytes / 1073741824f);
        } 
        return (Math.min(SCALE_FACTOR * totalRamBytes / 536870912f, SCALE_FACTOR * 0.75f));
    }

    @Override
    public final int getMaxAllowedItemsCount() {
        loadRamSize();
        // Examples: 768 MB gives 900; 256 MB gives 240.
        if(totalRamBytes >= 1073741824L) {
            return 1200;
        } else if(totalRamBytes >= 536870912L 
                                        && totalRamBytes < 1073741824L) {

            return (int)(1200.0f * ((float)totalRamBytes / 1073741824f));
        } 
        return (int)(480.0 * totalRamBytes / 5.36870912E08);
    }

    /** The smallest thumbnail edge of this device class: 64, 128 or 164. */
    @Override
    public final int getMinimumSize() {
        return thumbnailWidth;
    }

    @Override
    public final boolean isCompactDevice() {
        return compactDevice;
    }

    /** Screen size class, one of Configuration.SCREENLAYOUT_SIZE_*. */
    @Override
    public final int getDeviceClass() {
        return deviceClass;
    }

    /** Heap limit of the app in MB. */
    @Override
    public final int getHeapSize() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns 0 when no ActivityManager is available.
        return am != null ? am.getMemoryClass() : 0;
    }

    @Override
    public final int getMaxItems() {
        // Same value as getMaxAllowedDCCount, tiered by RAM.
        return getMaxAllowedDCCount();
    }

    /** Stable address of this device (its ANDROID_ID). */
    @Override
    public final String getAddress() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    @Override
    public final int getThumbnailHeight() {
        return thumbnailHeight;
    }
}
