/*
 * Schedules cloud thumbnail downloads on a pool of low-priority daemon threads, choosing per
 * request between immediate submission and a bounded backlog according to the connection speed.
 * download() either submits a callable or queues its params. Each callable fetches through the
 * downloaders, delivers the bitmap or error to the request's listener, then pulls one queued
 * request from the backlog, newest first. submittedTasks and lowPriorityParams are shared by
 * caller and pool threads and are changed only while holding their own monitors. When more tasks
 * are outstanding than the high-priority cap, the oldest is cancelled and moved back to the
 * backlog, and a cleaner on the main thread frees pooled buffers once nothing is active.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLink;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("restriction")
class ThumbnailDownloadManager {

    final BitmapCache bitmapCache;

    final Log log;

    /**
     * Cap on the backlog size, from the caching config's pool capacity; refreshed by applyConfig.
     */
    private int maxLowPriorityTasks;

    final ThumbnailRetryHash retryHash;

    final ApiConfigManager apiConfigManager;

    final ExecutorService executor;

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used only as a monitor and set in shutdown: notifyAll wakes any thread waiting on it before
     * it is cleared.
     */
    final Set<ThumbnailDownloadParams> pendingParams = new HashSet<>();

    /**
     * Submitted futures with their params; finished or cancelled entries stay until
     * countActiveTasks prunes them.
     */
    final ArrayList<TaskAndParamWrapper> submittedTasks = new ArrayList<>();

    /**
     * Backlog of requests not yet submitted, sorted newest first just before draining.
     */
    final ArrayList<ThumbnailDownloadParams> lowPriorityParams = new ArrayList<>();

    ThumbnailCachingConfig cachingConfig;

    final ThumbnailCacheManager.Downloaders downloaders;

    final PlaylistManager playlistManager;

    /**
     * Cap on submittedTasks: above it cancelOldestTask preempts, and at it submitLowPriorityTasks
     * stops draining.
     */
    int maxHighPriorityTasks;

    final RemoteDescriptionFactory remoteDescriptionFactory;

    /**
     * Number of callables currently inside downloaders.download, counted up on entry and down in
     * finally, so it excludes tasks still waiting in the executor queue.
     */
    AtomicInteger runningCount = new AtomicInteger(0);

    /**
     * Overwritten from each request's connection speed in download; setNetworkSpeed ignores zero
     * or negative values.
     */
    volatile float networkSpeed = 0;

    /**
     * Re-posted after every finished task, so it runs only once the pool has been quiet for a
     * minute.
     */
    final CleanerRunnable cleaner;

    @SuppressLint("NewApi")
    public ThumbnailDownloadManager(BitmapCache bitmapCache, Log log, ApiConfigManager apiConfigManager,
            ThumbnailCachingConfig cachingConfig, ThumbnailCacheManager.Downloaders downloaders,
            PlaylistManager playlistManager, RemoteDescriptionFactory remoteDescriptionFactory,
            ThumbnailRetryHash retryHash) {
        this.bitmapCache = bitmapCache;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        // Core and maximum sizes are equal, so the pool never grows past the configured thread
        // count; the unbounded queue holds any further submissions instead of rejecting them.
        executor = new ThreadPoolExecutor(ThumbnailCachingConfig.getThreadCount(),
                ThumbnailCachingConfig.getThreadCount(), 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new DownloadThreadFactory()) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // Removing before posting keeps at most one pending cleaner, pushing its run back
                // to 60000 ms after the latest finished task.
                mainHandler.removeCallbacks(cleaner);
                mainHandler.postDelayed(cleaner, 1 * 60 * 1000);
            }
        };
        // Core threads may time out only from API level 9 up; with it, idle threads end after the
        // 60-second keep-alive instead of living forever.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        }
        this.retryHash = retryHash;
        this.cleaner = new CleanerRunnable();

        this.cachingConfig = cachingConfig;
        this.maxHighPriorityTasks = cachingConfig.getPoolSize();
        this.maxLowPriorityTasks = cachingConfig.getPoolCapacity();
        this.playlistManager = playlistManager;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.downloaders = downloaders;
    }

    /**
     * Resizes the cache and re-reads both task caps from the config; after shutdown the config is
     * null and this does nothing.
     */
    public final void applyConfig(int cacheSize) {
        if (cachingConfig != null) {
            cachingConfig.setCacheSize(cacheSize);
            this.maxHighPriorityTasks = cachingConfig.getPoolSize();
            this.maxLowPriorityTasks = cachingConfig.getPoolCapacity();
        }
    }

    /**
     * Clears both queues, cancels every submitted future with interruption and stops the executor;
     * later download calls only log a warning.
     */
    public final void shutdown() {
        synchronized (pendingParams) {
            pendingParams.notifyAll();
            pendingParams.clear();
        }

        synchronized (lowPriorityParams) {
            lowPriorityParams.clear();
        }

        synchronized (submittedTasks) {
            for (TaskAndParamWrapper wrapper : submittedTasks) {
                if (wrapper.task != null) {
                    wrapper.task.cancel(true);
                }
            }

            submittedTasks.clear();
        }
        executor.shutdown();
        cachingConfig = null;
    }

    public final void setNetworkSpeed(float speed) {
        // Zero or negative readings are dropped so an unmeasured speed keeps the last known value.
        if (speed > 0f) {

            this.networkSpeed = speed;
        }
    }

    /**
     * Future and params are added together under the list's lock so countActiveTasks and
     * cancelOldestTask never see a wrapper without its future.
     */
    private void submitTask(ThumbnailDownloadParams params) {
        synchronized (submittedTasks) {
            TaskAndParamWrapper taskAndParamWrapper = new TaskAndParamWrapper();
            Callable<ThumbnailDownloadParams> task = createCallable(params);
            taskAndParamWrapper.task = executor.submit(task);
            taskAndParamWrapper.params = params;
            submittedTasks.add(taskAndParamWrapper);
        }
    }

    /**
     * Always returns null; the bitmap reaches the caller through deliver and the request's
     * listener.
     */
    public final Bitmap download(ThumbnailDownloadParams params) {
        Bitmap result = null;
        if (!executor.isShutdown()) {
            this.networkSpeed = params.connection.speed;
            // the number of concurrent downloads allowed depends on the connection speed
            if (this.networkSpeed < 1800f) {
                // On a slow connection every request is submitted at once; the cap is enforced
                // afterwards by cancelOldestTask.
                submitTask(params);
            } else if (this.networkSpeed >= 1800f && this.networkSpeed <= 8000f) {
                // Between 1800 and 8000 a request runs at once only if fewer than 2 downloads run
                // and fewer than 2 tasks are outstanding; for example speed 5000 with 1 running
                // and 2 outstanding sends it to the backlog.
                if (runningCount.get() < 2 && countActiveTasks() < 2) {
                    submitTask(params);
                } else {
                    queueLowPriority(params);
                }
            } else {
                // Above 8000 at most one other task may be running or outstanding, so with 1
                // running and 1 outstanding it is still submitted, but with 2 outstanding it is
                // queued.
                if (runningCount.get() <= 1 && countActiveTasks() <= 1) {
                    submitTask(params);
                } else {
                    queueLowPriority(params);
                }
            }
        } else {
            log.warning("ThumbnailDownloadManager",
                    "download already been shut down");
        }
        // Runs even after shutdown or queuing, trimming the outstanding tasks down toward
        // maxHighPriorityTasks.
        cancelOldestTask();
        return result;
    }

    /**
     * Adds params to the backlog; when below the cap an equal entry is replaced in place,
     * otherwise the entry with the smallest requestTime is evicted for it.
     */
    private void queueLowPriority(ThumbnailDownloadParams params) {
        boolean removed = false;
        synchronized (lowPriorityParams) {
            ThumbnailDownloadParams oldest = null;
            int replaceableIndex = -1;
            if (lowPriorityParams.size() < maxLowPriorityTasks) {
                int index = lowPriorityParams.indexOf(params);
                // Equality goes through DownloadItem, so a new request for the same link or uri
                // counts as a duplicate.
                if (index == -1) {
                    lowPriorityParams.add(params);
                    return;
                }
                replaceableIndex = index;
            }

            // replaceableIndex is set only while the backlog is below its cap; a full backlog
            // takes the evict-oldest path even if it holds a duplicate.
            if (replaceableIndex >= 0) {
                // same item, replace it with the newer request.
                ThumbnailDownloadParams prev = lowPriorityParams.set(replaceableIndex, params);
                log.debug("ThumbnailDownloadManager",
                        "lPR {max: %d, curr: %d}, replacing same, prev: %d, new: %d",
                        maxLowPriorityTasks, lowPriorityParams.size(), prev.requestTime,
                        params.requestTime);
            } else {
                // replace the oldest task.
                long oldestTime = Long.MAX_VALUE;
                for (ThumbnailDownloadParams p : lowPriorityParams) {
                    if (oldestTime > p.requestTime) {
                        oldestTime = p.requestTime;
                        oldest = p;
                    }
                }

                // oldest stays null only when the backlog is empty although not below its cap,
                // meaning the cap is zero or less; the request is then discarded and just logged.
                if (oldest != null) {
                    removed = lowPriorityParams.remove(oldest);
                    lowPriorityParams.add(params);
                    log.debug("ThumbnailDownloadManager",
                            "lPR {max: %d, curr: %d}, replacing oldest, oldest: %d, new: %d, removed: %b",
                            maxLowPriorityTasks, lowPriorityParams.size(), oldest.requestTime,
                            params.requestTime, removed);
                } else {
                    String path = null;
                    String urlString = params.item.buildUrl(apiConfigManager, false);
                    final String search = "path=";
                    int start = -1, end = -1;
                    // Takes the text between "path=" and the next '&' and needs it non-empty; for
                    // "a?path=x&b" path becomes "x", and without a later '&' path stays null.
                    if (urlString != null && (start = urlString.indexOf(search)) >= 0
                            && (end = urlString.indexOf('&', start)) > start
                                    + search.length()) {
                        path = urlString.substring(start + search.length(), end);
                    }
                    log.warning("ThumbnailDownloadManager",
                            "discarded, lPR {max: %d, curr: %d}, task: %s",
                            maxLowPriorityTasks, lowPriorityParams.size(), path);
                }
            }
        }
    }

    // submits up to count queued low priority requests until the high priority list is full
    private void submitLowPriorityTasks(int count) {
        if (lowPriorityParams.size() != 0) {
            log.debug("ThumbnailDownloadManager", "low P task: %d", lowPriorityParams.size());
            if (!executor.isShutdown()) {
                synchronized (lowPriorityParams) {
                    // The comparator puts the largest requestTime first, so index 0 is always the
                    // most recent request.
                    Collections.sort(lowPriorityParams, new ThumbnailDownloadParamsComparator());
                    int submitted = 0;
                    while (lowPriorityParams.size() > 0 && submitted < count) {
                        ThumbnailDownloadParams params = lowPriorityParams.get(0);
                        TaskAndParamWrapper wrapper = new TaskAndParamWrapper();
                        wrapper.task = executor.submit(createCallable(params));
                        wrapper.params = params;
                        submitted++;
                        lowPriorityParams.remove(0);
                        synchronized (submittedTasks) {
                            submittedTasks.add(wrapper);
                            // The wrapper just added counts toward the cap; once submittedTasks
                            // reaches maxHighPriorityTasks the loop ends even if count is not used
                            // up.
                            if (submittedTasks.size() >= maxHighPriorityTasks) {
                                log.debug("ThumbnailDownloadManager", "already reach max, leave now");
                                break;
                            }
                        }
                    }
                }
            } else {
                log.warning("ThumbnailDownloadManager", "download already been shut down");
            }
        }
    }

    /**
     * Cancels at most one task per call, and only when outstanding tasks exceed
     * maxHighPriorityTasks, so one call to download removes at most one excess task.
     */
    private boolean cancelOldestTask() {
        TaskAndParamWrapper oldest = null;
        boolean canceled = false;
        if (countActiveTasks() > maxHighPriorityTasks) {
            synchronized (submittedTasks) {
                long oldestTime = Long.MAX_VALUE;
                for (TaskAndParamWrapper w : submittedTasks) {
                    // Wrappers already marked are skipped, so concurrent callers choose different
                    // victims; if all are marked the "Can't find" warning is logged.
                    if (oldestTime > w.params.requestTime && w.cancelRequested == false) {
                        oldestTime = w.params.requestTime;
                        oldest = w;
                    }
                }
                if (oldest != null) {
                    // Marked inside the lock before cancelling outside it, keeping the slow cancel
                    // out of the critical section.
                    oldest.cancelRequested = true;
                }
            }
            if (oldest != null && oldest.task != null && oldest.params != null) {
                // cancel(true) fails when the future already finished; a cancelled task's params
                // go back to the backlog via queueLowPriority.
                canceled = oldest.task.cancel(true);
                if (canceled) {
                    queueLowPriority(oldest.params);
                    log.debug("ThumbnailDownloadManager",
                            "task: %s, canceled: %b, add to low P queue.", oldest.task, canceled);
                } else {
                    log.warning("ThumbnailDownloadManager",
                            "task: %s, can't canceled, done: %b", oldest.task, oldest.task.isDone());
                }
            } else {
                log.warning("ThumbnailDownloadManager",
                        "Can't find oldest submitted task");
            }
        }
        return canceled;
    }

    /**
     * Prunes finished or cancelled futures in place and returns how many remain; the i-- keeps the
     * index on the element shifted into the removed slot.
     */
    final int countActiveTasks() {
        int count = 0;
        synchronized (submittedTasks) {
            count = 0;
            TaskAndParamWrapper wrapper = null;
            for (int i = 0; i < submittedTasks.size(); i++) {
                wrapper = submittedTasks.get(i);
                if (wrapper != null && wrapper.task != null
                        && (wrapper.task.isDone() || wrapper.task.isCancelled())) {
                    submittedTasks.remove(i);
                    i--;
                }
            }
            submittedTasks.trimToSize();
            log.debug("ThumbnailDownloadManager",
                    "remaining high P task: %d, low P task: %d", submittedTasks.size(),
                    lowPriorityParams.size());
            count = submittedTasks.size();
        }
        return count;
    }

    /**
     * The returned callable closes over params, so each submission carries its own request.
     */
    final Callable<ThumbnailDownloadParams> createCallable(ThumbnailDownloadParams params) {
        return new Callable<ThumbnailDownloadParams>() {

            @Override
            public ThumbnailDownloadParams call() throws Exception {
                runningCount.incrementAndGet();
                // The cache is handed to the params as its recycler; the cast assumes the cache
                // implements BitmapRecyclar.
                params.recycler = (BitmapRecyclar) bitmapCache;
                ThumbnailDownloadParams result = null;
                Exception error = null;
                try {
                    result = downloaders.download(params);
                } catch (Exception e) {
                    error = e;
                } finally {
                    runningCount.decrementAndGet();
                }
                // A cancelled task's params go back to the low priority queue (or the manager
                // is shut down), so its request is not answered here.
                if (!Thread.interrupted()) {
                    deliver(params, result, error);
                    submitLowPriorityTasks(1);
                }
                // The error is rethrown after delivery so the future completes exceptionally as
                // well.
                if (error != null) {
                    throw error;
                }
                return result;
            }
        };
    }

    /**
     * Puts a downloaded bitmap into the cache and hands it to the request's listener, or reports
     * the failure; then drops the reference the request took for the download.
     */
    final void deliver(ThumbnailDownloadParams params, ThumbnailDownloadParams result, Exception error) {
        // Params without a request, such as ones never given one through setRequest, are dropped
        // without notifying anyone.
        ThumbnailCacheManagerImpl.CloudLoadRequest request = params.request;
        if (request == null) {
            return;
        }
        ThumbnailCacheManager.OnLoadResponseListener listener = request.getListener();
        Bitmap bitmap = result != null ? result.bitmap : null;
        if (bitmap != null) {
            BitmapDrawable drawable = bitmapCache.wrapBitmap(request.getCacheKey(), bitmap, request.getTimestamp(),
                    request.cacheable);
            // When the cache returns no wrapper, a plain BitmapDrawable around the same bitmap is
            // delivered instead.
            Drawable loaded = drawable != null ? drawable : new BitmapDrawable(bitmap);
            if (listener != null) {
                // Takes one hold for the listener before handing over the request; the release
                // below only drops the hold taken for the download.
                request.retain();
                listener.onLoaded(request, listener.decorate(loaded, request));
            }
        } else if (listener != null) {
            // With neither a bitmap nor an exception, the listener gets a ModelException with the
            // thumbnail download error key.
            listener.onError(request, error != null ? error : new ModelException("err_thumbnail_download"));
        }
        request.release();
        request.recycle();
    }

    /**
     * One cloud thumbnail to fetch: where from, the source and wanted sizes, and the request that
     * gets the result. Two params for the same link or uri are equal.
     */
    static class ThumbnailDownloadParams {
        final DownloadItem item;
        final Connection connection = new Connection();
        /**
         * Source size and wanted size are kept separately for the downloaders; requestTime orders
         * backlog eviction, preemption and draining.
         */
        final int sourceWidth, sourceHeight, width, height;
        final long requestTime;
        ThumbnailCacheManagerImpl.CloudLoadRequest request;
        BitmapRecyclar recycler;
        Bitmap bitmap;

        ThumbnailDownloadParams(ThumbnailLink link, String uri, int sourceWidth, int sourceHeight, int width,
                int height, long requestTime) {
            this.item = new DownloadItem(link, uri);
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.width = width;
            this.height = height;
            this.requestTime = requestTime;
        }

        /**
         * Must be called before download, since download reads connection.speed to pick the
         * scheduling branch.
         */
        final void setRequest(ThumbnailCacheManagerImpl.CloudLoadRequest request) {
            this.request = request;
            // the request's sample scale carries the measured network speed
            connection.speed = request.sampleScale;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ThumbnailDownloadParams && item.equals(((ThumbnailDownloadParams) o).item);
        }

        @Override
        public int hashCode() {
            return item.hashCode();
        }
    }

    /**
     * Where a thumbnail comes from: the item's thumbnail link, or else a plain url.
     */
    static class DownloadItem {
        final ThumbnailLink link;
        final String uri;

        DownloadItem(ThumbnailLink link, String uri) {
            this.link = link;
            this.uri = uri;
        }

        /**
         * Prefers the path of a valid thumbnail link and falls back to the plain uri, which may be
         * null.
         */
        final String buildUrl(ApiConfigManager apiConfigManager, boolean isAlbumArt) {
            if (link != null && link.isValid()) {
                Link thumbnailLink = link.getThumbnailLink(apiConfigManager, isAlbumArt);
                if (thumbnailLink != null) {
                    return thumbnailLink.getPath();
                }
            }
            return uri;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DownloadItem)) {
                return false;
            }
            DownloadItem other = (DownloadItem) o;
            // With a link only the links are compared; without one, both links must be null and
            // the uris equal by TextUtils.equals, so two null uris match.
            return link != null ? link.equals(other.link) : other.link == null && TextUtils.equals(uri, other.uri);
        }

        @Override
        public int hashCode() {
            // Matches equals: hashing the link when present and the uri otherwise, 0 when both are
            // null.
            return link != null ? link.hashCode() : uri != null ? uri.hashCode() : 0;
        }
    }

    /**
     * Holds the speed copied from the request; volatile because it is written on the calling
     * thread and may be read elsewhere.
     */
    static class Connection {
        volatile float speed;
    }

    static class TaskAndParamWrapper {
        Future<ThumbnailDownloadParams> task;
        ThumbnailDownloadParams params;
        /**
         * Set under the submittedTasks lock by cancelOldestTask so a wrapper is chosen for
         * cancellation at most once.
         */
        boolean cancelRequested;
    }

    /**
     * Newest request first: the views asked for last are the ones on screen.
     */
    static class ThumbnailDownloadParamsComparator implements Comparator<ThumbnailDownloadParams> {
        @Override
        public int compare(ThumbnailDownloadParams lhs, ThumbnailDownloadParams rhs) {
            // Reversed ordering: requestTime 200 sorts before 100, and equal times compare as 0.
            return lhs.requestTime < rhs.requestTime ? 1 : lhs.requestTime > rhs.requestTime ? -1 : 0;
        }
    }

    /**
     * Numbers threads from 1 upward; daemon threads do not keep the process alive and minimum
     * priority keeps them behind UI work.
     */
    static class DownloadThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThumbnailDownload #" + threadCounter.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * Runs after a minute without a finished download: drops finished tasks and the pooled
     * download buffers.
     */
    class CleanerRunnable implements Runnable {
        @Override
        public void run() {
            int active = countActiveTasks();
            if (active == 0) {
                PoolableOutputStream.releasePool();
            }
            log.debug("ThumbnailDownloadManager", "cleaner, active: %d", active);
        }
    }
}
