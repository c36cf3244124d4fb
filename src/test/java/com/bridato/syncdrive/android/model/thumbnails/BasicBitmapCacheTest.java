/*
 * Fills the cache's bitmap pool with two bitmaps of the device's thumbnail size. It then shrinks
 * the cache to two visible items and wraps two bitmaps, checking that the older key is dropped
 * while the newest stays.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.ModelTestGraph;
import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl;
import com.bridato.syncdrive.android.model.util.StatFsFactoryImpl;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The in-memory thumbnail cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BasicBitmapCacheTest {

    private final ModelTestGraph graph = new ModelTestGraph();

    @Test
    public void aCacheShrunkToItsPooledBitmapsStillKeepsTheNewestEntry() {
        DevicePropertiesImpl device = new DevicePropertiesImpl(graph.context, graph.log, new Environment(),
                new StatFsFactoryImpl(), graph.context.getResources().getConfiguration());
        // The cache's folders come from the graph's thumbnail path, which is used for both folder
        // arguments.
        File folder = new File(graph.dataStorage.getThumbnailsPath());
        BasicBitmapCache cache = new BasicBitmapCache(graph.context.getResources(), device, 20, graph.log, folder,
                folder, graph.dataStorage);
        // Every bitmap uses the device's thumbnail size, so the pooled and wrapped bitmaps match.
        int size = device.getThumbnailSize();
        cache.putPooledBitmap(1, Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        cache.putPooledBitmap(2, Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        // a grid with two visible items
        cache.setCacheSize(2, 16);

        // Keys "a" and "b" are wrapped in order, with pool ids 1 and 2.
        cache.wrapBitmap("a", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888), 1, false);
        cache.wrapBitmap("b", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888), 2, false);

        // After the shrink, wrapping "b" pushes "a" out.
        assertFalse(cache.containsKey("a"));
        assertTrue(cache.containsKey("b"));
    }
}
