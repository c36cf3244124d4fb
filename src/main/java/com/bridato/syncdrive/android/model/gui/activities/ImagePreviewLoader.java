/*
 * Producers call enqueue from any thread. One lazily started daemon worker takes requests in FIFO
 * order from a queue guarded by the loader's own monitor, decodes each outside the lock, and
 * reports to whichever listener is set at that moment. Listener callbacks are always made outside
 * the lock, so a listener may call back into the loader without deadlock. Once release runs, the
 * loader stays unusable, since nothing resets the released flag.
 */
package com.bridato.syncdrive.android.model.gui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

/**
 * Decodes preview images from files on a worker thread, one request at a time, sized for the
 * screen and turned by the image's orientation. When more requests wait than allowed, the oldest
 * is dropped and reported as canceled. Results reach the listener on the worker thread.
 */
public class ImagePreviewLoader {

    private static final String TAG = "ImagePreviewLoader";

    /**
     * Receives the outcome of each request.
     */
    public interface PreviewLoaderListener {
        void onSuccess(ImagePreviewRequest request);

        void onInvalidImage(ImagePreviewRequest request);

        void onException(ImagePreviewRequest request, Throwable throwable);

        void onCanceled(ImagePreviewRequest request);
    }

    /**
     * One image to decode for a flipper slot: the file, the size it is known to have, the screen
     * size it is shown at and its orientation in degrees. After a successful decode the bitmap is
     * the decoded image.
     */
    public static class ImagePreviewRequest {
        private final int flipperIndex;
        private final String filePath;
        /**
         * Not final: on success the worker replaces it with the decoded image before calling
         * onSuccess.
         */
        private Bitmap bitmap;
        private final int sourceWidth;
        private final int sourceHeight;
        private final int targetWidth;
        private final int targetHeight;
        /**
         * In degrees. Multiples of 180 keep the target's width and height; any other value swaps
         * them in decode.
         */
        private final int orientation;
        private final boolean enableZoom;
        /**
         * When true, decode reads the image at full size and ignores the target size.
         */
        private final boolean noScaling;

        public ImagePreviewRequest(int flipperIndex, String filePath, Bitmap bitmap, int sourceWidth,
                int sourceHeight, int targetWidth, int targetHeight, int orientation, boolean enableZoom,
                boolean noScaling) {
            this.flipperIndex = flipperIndex;
            this.filePath = filePath;
            this.bitmap = bitmap;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.orientation = orientation;
            this.enableZoom = enableZoom;
            this.noScaling = noScaling;
        }

        public final int getFlipperIndex() {
            return flipperIndex;
        }

        public final String getFilePath() {
            return filePath;
        }

        public final Bitmap getBitmap() {
            return bitmap;
        }

        public final boolean isEnableZoom() {
            return enableZoom;
        }

        public final boolean isNoScaling() {
            return noScaling;
        }

        @Override
        public String toString() {
            return "ImagePreviewRequest{index=" + flipperIndex + ", file=" + filePath + ", source=" + sourceWidth
                    + "x" + sourceHeight + ", target=" + targetWidth + "x" + targetHeight + ", orientation="
                    + orientation + "}";
        }
    }

    private final Log log;
    private final LinkedList<ImagePreviewRequest> pending = new LinkedList<ImagePreviewRequest>();
    private PreviewLoaderListener listener;
    /**
     * Integer.MAX_VALUE leaves the queue unbounded. Lowering the limit does not trim the queue,
     * and each enqueue drops at most one request.
     */
    private int maxPendingRequests = Integer.MAX_VALUE;
    /**
     * Created on the first accepted enqueue and never cleared, so at most one worker is ever
     * started.
     */
    private Thread worker;
    /**
     * Once set it stays true, and every later enqueue is refused.
     */
    private boolean released;

    @Inject
    public ImagePreviewLoader(Log log) {
        this.log = log;
    }

    public final synchronized void setListener(PreviewLoaderListener listener) {
        this.listener = listener;
    }

    public final synchronized void setMaxPendingRequests(int maxPendingRequests) {
        this.maxPendingRequests = maxPendingRequests;
    }

    public final synchronized int getPendingRequestCount() {
        return pending.size();
    }

    /**
     * After release, the request is handed straight back as canceled. Otherwise it joins the tail,
     * and if that makes the queue longer than the limit, the head is dropped. With a limit of 2
     * and a queue [A,B], enqueueing C leaves [B,C] and cancels A.
     */
    public final void enqueue(ImagePreviewRequest request) {
        ImagePreviewRequest dropped = null;
        PreviewLoaderListener currentListener;
        synchronized (this) {
            // Read under the lock, so the cancel goes to the listener that is current at enqueue
            // time.
            currentListener = listener;
            if (released) {
                dropped = request;
            } else {
                pending.addLast(request);
                if (pending.size() > maxPendingRequests) {
                    dropped = pending.removeFirst();
                }
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processRequests();
                        }
                    }, TAG);
                    worker.setDaemon(true);
                    worker.start();
                }
                // Wakes the worker waiting in processRequests.
                notifyAll();
            }
        }
        // onCanceled runs on the caller's thread, after the lock is released.
        if (dropped != null && currentListener != null) {
            currentListener.onCanceled(dropped);
        }
    }

    /**
     * Stops the worker; waiting requests are reported as canceled and later ones are refused.
     */
    public final void release() {
        // Copies and empties the queue under the lock, then cancels each request outside it.
        List<ImagePreviewRequest> canceled;
        PreviewLoaderListener currentListener;
        synchronized (this) {
            released = true;
            canceled = new ArrayList<ImagePreviewRequest>(pending);
            pending.clear();
            currentListener = listener;
            // With the listener cleared, a decode already in progress finishes without reporting.
            listener = null;
            // Wakes the worker so it sees released and exits.
            notifyAll();
        }
        if (currentListener != null) {
            for (ImagePreviewRequest request : canceled) {
                currentListener.onCanceled(request);
            }
        }
    }

    /**
     * Worker loop. It sleeps while the queue is empty, returns on release or interrupt, and
     * decodes one request at a time without holding the lock, so enqueue never waits on a decode.
     */
    final void processRequests() {
        while (true) {
            ImagePreviewRequest request;
            synchronized (this) {
                while (pending.isEmpty() && !released) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Release takes priority over any queued work.
                if (released) {
                    return;
                }
                request = pending.removeFirst();
            }
            process(request);
        }
    }

    private void process(ImagePreviewRequest request) {
        Bitmap decoded = null;
        Throwable failure = null;
        // Any Throwable, including an OutOfMemoryError from a large bitmap, is caught so the
        // worker loop keeps running.
        try {
            decoded = decode(request);
        } catch (Throwable throwable) {
            failure = throwable;
        }
        PreviewLoaderListener currentListener;
        // The listener is read after decoding, so one set or cleared meanwhile decides who hears
        // the result.
        synchronized (this) {
            currentListener = listener;
        }
        if (currentListener == null) {
            return;
        }
        if (failure != null) {
            log.error(TAG, "decoding %s failed: %s", request.getFilePath(), failure);
            currentListener.onException(request, failure);
        } else if (decoded == null) {
            currentListener.onInvalidImage(request);
        } else {
            // Stored on the request before the callback so the listener reads it through
            // getBitmap.
            request.bitmap = decoded;
            currentListener.onSuccess(request);
        }
    }

    /**
     * Null when the file is not an image the platform can decode.
     */
    static Bitmap decode(ImagePreviewRequest request) {
        // The first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(request.filePath, bounds);
        // A zero or negative size means the platform could not parse the file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // At 90 or 270 degrees the stored image is sideways, so the target sides are swapped
        // before they are compared with the raw size. For example, a 1080x1920 target at 90
        // becomes 1920x1080.
        boolean turned = request.orientation % 180 != 0;
        int targetWidth = turned ? request.targetHeight : request.targetWidth;
        int targetHeight = turned ? request.targetWidth : request.targetHeight;
        int sampleSize = 1;
        // Doubles the sample size while a further halving would still cover the target on both
        // sides; a non-positive target side skips scaling. For 4000x3000 against 1000x750 the size
        // becomes 2, then 4, and stops because 500x375 is too small.
        if (!request.noScaling && targetWidth > 0 && targetHeight > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= targetWidth
                    && bounds.outHeight / (sampleSize * 2) >= targetHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(request.filePath, options);
        // Multiples of 360, including 0 and negative ones, need no rotation.
        if (bitmap == null || request.orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(request.orientation);
        // filter=true smooths the pixels while rotating.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself, and recycling it then would free the result.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
