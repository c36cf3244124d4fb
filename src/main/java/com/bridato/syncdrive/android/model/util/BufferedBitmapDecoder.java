/*
 * Decodes Bitmaps from content URIs or files through BitmapFactory, wrapping each source stream in
 * a buffered stream taken from a static pool shared by all instances. decodeStream borrows a
 * pooled stream, decodes, closes the source and returns the wrapper to the pool. Buffers are
 * reused this way across decodes until clearPool drops them.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BufferedBitmapDecoder implements BitmapDecoder {
    private final Log log;

    /**
     * Static, so every instance shares one pool; each constructor sets the pool's log, and the
     * last one set is the one used.
     */
    private static ObjectPoolFactory<BufferedBitmapInputStream> streamPool = new ObjectPoolFactory<BufferedBitmapInputStream>("BitmapStream");

    public BufferedBitmapDecoder(Log log) {
        this.log = log;
        streamPool.setLog(this.log);
    }

    //called to release the memory hold by the stream pool
    public static void clearPool() {
        streamPool.clear();
    }

    // reuse the streams
    private static BufferedBitmapInputStream acquireStream(InputStream in) {
        synchronized (streamPool) {
            // A new stream gets a 16 KB buffer. A reused one is pointed at the new source and
            // emptied, so bytes left from the previous decode are not read.
            BufferedBitmapInputStream bufferedStream = streamPool.acquire();
            if (bufferedStream == null) {
                bufferedStream = new BufferedBitmapInputStream(in, 16 * 1024);
            }
            else {
                // reuse the allocated stream buffers
                bufferedStream.setInput(in);
                bufferedStream.resetBuffer();
            }

            return bufferedStream;
        }
    }

    @Override
    public final Bitmap decodeFromUri(ContentResolver cr, Uri uri, Rect r, BitmapFactory.Options opts) {
        Bitmap result = null;
        try {
            // Passes true, so an OutOfMemoryError while decoding a URI is always logged and
            // swallowed, returning null.
            result = decodeStream(cr.openInputStream(uri), null, opts, true);
        } catch (FileNotFoundException e) {
            log.debug("BufferedBitmapDecoder", "decodeBitmap, not found, uri :%s", uri);
        }
        return result;

    }

    @Override
    public final Bitmap decodeFromFile(String file, BitmapFactory.Options opts, final boolean supressOomError) {
        Bitmap bitmap = null;
        File f = new File(file);
        if (f.exists()) {
            try {
                // If opening still fails after the exists check, the error is logged and null is
                // returned.
                bitmap = decodeStream(new FileInputStream(f), null, opts, supressOomError);
            } catch (FileNotFoundException e) {
                log.error("BufferedBitmapDecoder", "decodeBitmap, not found, file: %s", file);
            }
        } else {
            log.warning("BufferedBitmapDecoder", "can't find file: %s", file);
        }
        return bitmap;
    }

    private Bitmap decodeStream(InputStream stream, Rect outPadding, BitmapFactory.Options opts, final boolean supressOomError) {
        BufferedBitmapInputStream bufferedStream = null;
        Bitmap bitmap = null;
        try {
            bufferedStream = acquireStream(stream);
            bitmap = BitmapFactory.decodeStream(bufferedStream, outPadding, opts);
        } catch (OutOfMemoryError e) {
            //return the bitmap to avoid a crash
            log.errorWithThrowable("BufferedBitmapDecoder", "OOM: %s", e);
            if (!supressOomError) {
                throw e;
            }
        } finally {
            // The source stream is closed on every path, including a rethrown OutOfMemoryError.
            IOUtils.closeQuietly(stream);
        }
        //releases the stream, also after a suppressed oom error
        streamPool.release(bufferedStream);
        return bitmap;
    }
}
