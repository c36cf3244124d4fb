/*
 * Loads, caches and hands out thumbnail drawables for local media, cloud items, contacts and
 * cloned entries, and stores or looks up file paths through a key/value index. Callers fill in a
 * request object and submit it through loadImage, loadContact, submitValueRequest or
 * submitCloneRequest. Each submission gets a timestamp, is wrapped by createTask into a Callable
 * on a low-priority thread pool, and its Future is tracked in pendingRequests so it can be found,
 * cancelled or trimmed. On a worker, equal requests are serialised through the activeRequests set,
 * and the work goes through the bitmap cache, local decoding, the download manager or the contact
 * loader; results reach the weakly held listener. Poolable requests count holders with retain and
 * release and go back to their static pool in recycle, while an optional swap thread drains the
 * pendingSwaps stack into the bitmap cache until shutdown stops it.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLink;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;
import com.bridato.syncdrive.android.model.util.PictureHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class ThumbnailCacheManagerImpl implements ThumbnailCacheManager
{
    private static final String LOG_TAG = "ThumbnailCacheManagerImpl";
    /**
     * Static and set by each constructor run, so the most recently built manager decides it;
     * ValueLoadRequest uses it to tell preview paths from local ones, and cloneThumbnail writes
     * preview files under it.
     */
    static String previewDir;
    final Resources resources;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final float scaleFactor;
    final Log log;
    final Context context;
    /**
     * Only setCacheSize assigns this; until then it is 0, and queueSwaps then trims the whole swap
     * stack away once anything is pushed.
     */
    private int cacheSize;
    /**
     * Upper bound for live entries in pendingRequests; trimPending cancels at most one oldest
     * entry per call when the count is above it.
     */
    private final int maxPendingTasks;
    final LocalDescriptionFactory localDescriptionFactory;
    final BitmapCache bitmapCache;
    final FileIndexer fileIndexer;
    ThumbnailDownloadManager downloadManager;
    final PictureHelper pictureHelper;
    /**
     * Static so the nested static request classes can map raw keys to cache keys inside their
     * initializers; any request built before a manager is constructed would find it unset.
     * shutdown closes it.
     */
    static FileContentMapper contentMapper;
    /**
     * Screen dimensions from ThumbnailCachingConfig; cloneThumbnail uses them to decide whether a
     * preview image is needed and as its target size.
     */
    final int previewWidth, previewHeight;
    /**
     * Pool of 16 KiB scratch arrays lent to decoders by obtainBuffer; each borrower hands the
     * array back with release right after the decode call.
     */
    final ObjectPoolFactory<byte[]> bufferPool;
    /**
     * Requests currently running on a worker; its monitor is also the wait/notify point for a
     * worker that finds an equal request (same key, see hashCode) already active.
     */
    final Set<LoadRequest> activeRequests = new HashSet<LoadRequest>();
    /**
     * Raw keys waiting for the swap thread; popped newest first, and its monitor carries the
     * wake-ups between queueSwaps, clearSwaps, shutdown and the swap thread.
     */
    final Stack<String> pendingSwaps = new Stack<String>();
    /**
     * Set once by shutdown; the swap thread checks it at the top of each loop pass and exits after
     * the next wake-up.
     */
    boolean stopped = false;
    private final boolean swapEnabled;
    private final ThumbnailSwapThread swapThread;
    /**
     * Cache key and Future of each submitted task; touched by the submit methods, trimPending,
     * cancelPending, isPending, shutdown and cancelPendingRequests, but not by the worker tasks
     * themselves.
     */
    private final ArrayList<RequestParams> pendingRequests = new ArrayList<RequestParams>();
    final OfflineModeManager offlineModeManager;
    /**
     * Becomes true during shutdown just before clearCache, so the bitmap cache can tell a final
     * clear from an ordinary one.
     */
    private boolean finished = false;
    // requests made before this time are dropped when their turn comes; 0 while loading is on
    private volatile long loadingDisabledAt = 0;

    /**
     * Builds the executor, bitmap cache, download manager and pools from the injected services,
     * publishes the static previewDir and contentMapper, and starts the swap thread when the
     * device enables swapping.
     */
    @Inject
    @SuppressLint("NewApi")
    public ThumbnailCacheManagerImpl(Context context, Log log, ApiConfigManager apiConfigManager,
            LocalDescriptionFactory localDescriptionFactory, DeviceProperties deviceProperties,
            Downloaders downloaders, PlaylistManager playlistManager, OfflineModeManager offlineModeManager,
            Resources resources, ThumbnailCachingConfig config, DataStorage dataStorage,
            RemoteDescriptionFactory remoteDescriptionFactory, PictureHelper pictureHelper,
            FileContentMapper contentMapper, ThumbnailRetryHash hash)
    {
        this.context = context;
        this.log = log;
        this.localDescriptionFactory = localDescriptionFactory;
        this.offlineModeManager = offlineModeManager;

        // The pending-task limit comes from the static default size, not from the injected config
        // object.
        this.maxPendingTasks = ThumbnailCachingConfig.getDefaultSize();

        // Core and maximum pool sizes are equal and the queue is unbounded, so extra tasks wait in
        // the queue instead of being rejected while the executor is running; idle threads above
        // core would be kept 60 seconds.
        executor = new ThreadPoolExecutor(ThumbnailCachingConfig.getPrefetchCount(),
                ThumbnailCachingConfig.getPrefetchCount(), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ImageThreadFactory(this));
        // allowCoreThreadTimeOut exists from API 9, so only there do idle core workers end after
        // 60 seconds; on older devices they stay alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        }

        this.resources = resources;
        mainHandler = new Handler(Looper.getMainLooper());
        // ContactLookupLoader holds its handler and bitmap cache statically, so the last manager
        // built supplies them for every contact lookup.
        ContactLookupLoader.setHandler(mainHandler);
        int size = config.getThumbnailSize();
        bitmapCache = new BasicBitmapCache(this.resources, deviceProperties, size, log,
                new File(dataStorage.getThumbnailsPath()), new File(dataStorage.getDefaultThumbnailsPath()),
                dataStorage);
        // The cast holds because bitmapCache was created as a BasicBitmapCache just above; the
        // value index used by VALUE requests lives inside that cache.
        fileIndexer = ((BasicBitmapCache) bitmapCache).getFileIndexer();

        ContactLookupLoader.setBitmapCache(bitmapCache);

        downloadManager = new ThumbnailDownloadManager(bitmapCache, this.log, apiConfigManager, config,
                downloaders, playlistManager, remoteDescriptionFactory, hash);

        this.log.debug(LOG_TAG, "cacheSize: %d", size);

        // Request initializers call contentMapper.mapKey, so this assignment has to happen before
        // any request is initialized.
        ThumbnailCacheManagerImpl.contentMapper = contentMapper;
        // Multiplied with the size given to setCacheSize to get the bitmap cache capacity.
        scaleFactor = deviceProperties.getThumbnailCacheScale();

        previewDir = dataStorage.getPreviewPath(LOG_TAG);
        this.pictureHelper = pictureHelper;

        int[] screenDimensions = ThumbnailCachingConfig.getScreenDimensions(context);
        previewWidth = screenDimensions[0];
        previewHeight = screenDimensions[1];

        // At most six scratch buffers are kept; the three request pools share this manager's log
        // for their own messages.
        bufferPool = new ObjectPoolFactory<byte[]>("BmpTemp");
        bufferPool.setLog(this.log);
        ContactLoadRequest.pool.setLog(this.log);
        CloudLoadRequest.pool.setLog(this.log);
        LocalLoadRequest.pool.setLog(this.log);
        bufferPool.setMaxPoolSize(6);

        // Besides starting the swap thread, this flag changes loadImage: without swapping, an
        // older pending task for the same cache key is cancelled before a new one is queued.
        swapEnabled = deviceProperties.isThumbnailSwappingEnabled();

        if (swapEnabled)
        {
            // Started right away at one step above minimum priority; it blocks on pendingSwaps
            // until keys are queued or shutdown wakes it.
            swapThread = new ThumbnailSwapThread(this);
            swapThread.setPriority(Thread.MIN_PRIORITY + 1);
            swapThread.setName("TST");
            swapThread.start();
        }
        else
        {
            this.log.debug(LOG_TAG, "no thumbnail swap");
            swapThread = null;
        }
    }

    /**
     * Picks the branch taken in executeRequest; each concrete request class returns one fixed
     * value from getMode.
     */
    public enum RequestMode {
        LOCAL_GALLERY,
        CLOUD_GALLERY,
        VALUE,
        CLONE,
        CONTACT_LOOKUP
    }

    /**
     * Shared state of every request: the raw key, its mapped cache key, a weakly held listener,
     * the submission timestamp, caller extras and a life-cycle state counter.
     */
    public abstract static class LoadRequest implements com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest {
        protected String key, cacheKey;
        /**
         * Weak, so a queued request does not keep its listener reachable; getListener returns null
         * once the listener has been collected, and every callback site checks for that.
         */
        protected WeakReference<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener> listenerRef;
        /**
         * Stamped by the submit methods; executeRequest compares it with loadingDisabledAt, and it
         * is handed on to wrapBitmap and to download parameters.
         */
        protected long timestamp = 0;
        protected HashMap<String, Object> extras = new HashMap<String, Object>();
        protected Object tag;
        /**
         * Holds the life-cycle codes listed in PoolableLoadRequest.reset; executeRequest moves it
         * through 1, 2, 3 and 4, and obtain resets reused objects to 0.
         */
        protected final AtomicInteger state = new AtomicInteger(0);
        protected String downloaderKey;

        protected abstract RequestMode getMode();

        @Override
        public final String getKey()
        {
            return key;
        }

        @Override
        public final String getCacheKey()
        {
            return cacheKey;
        }

        public final long getTimestamp()
        {
            return timestamp;
        }

        /**
         * Hashing by key makes activeRequests treat two requests with the same key as one, which
         * is what makes a second worker wait for the first.
         */
        @Override
        public int hashCode()
        {
            return key != null ? key.hashCode() : super.hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            return getClass().isInstance(obj) && key != null ? key.equals(((LoadRequest) obj).key) : super.equals(obj);
        }

        public final void setTag(final Object tag)
        {
            this.tag = tag;
        }

        @Override
        public final Object getTag()
        {
            return tag;
        }

        public final void putExtra(final String name, final Object value)
        {
            extras.put(name, value);
        }

        @Override
        public final Object getExtra(final String key)
        {
            return extras.get(key);
        }

        public final com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener getListener()
        {
            return listenerRef != null ? listenerRef.get() : null;
        }
    }

    /**
     * Adds reference counting on top of LoadRequest so a pooled object goes back to its pool only
     * after every holder has released it.
     */
    public abstract static class PoolableLoadRequest extends LoadRequest implements Poolable
    {
        /**
         * Holders that still use the request; retain and release change it, and recycle returns
         * the object only when it is 0 or below.
         */
        protected AtomicInteger refCount = new AtomicInteger(0);
        /**
         * Marks an object that already sits in its pool, so a second recycle call cannot add it
         * twice; obtain clears it on reuse.
         */
        protected volatile boolean pooled = false;

        protected PoolableLoadRequest()
        {
        }

        /**
         * Wipes every per-use field and sets state 5 and pooled; the subclasses call it inside
         * returnToPool while holding their pool lock.
         */
        protected void reset()
        {
            key = null;
            cacheKey = null;
            timestamp = 0;
            tag = null;
            extras.clear();
            refCount.set(0);
            // LoadRequest state: 0 -> created, 1 -> waiting for execute, 2 -> executing, 3 -> executed, 4 -> released
            // PoolableLoadRequest state: 5 -> pooled
            state.set(5);
            downloaderKey = null;
            pooled = true;
        }

        protected abstract void returnToPool();

        /**
         * Only lowers the count; the object goes back to the pool when a later recycle call sees
         * the count at or below 0.
         */
        public final synchronized void release()
        {
            refCount.decrementAndGet();
        }

        public final void retain()
        {
            refCount.incrementAndGet();
        }

        /**
         * Synchronized on the request, so two threads calling it at once cannot both see pooled as
         * false; the first one returns the object and the second finds it pooled.
         */
        @Override
        public final synchronized void recycle()
        {
            if (refCount.get() <= 0 && !pooled)
            {
                returnToPool();
            }
        }

        @Override
        public String toString()
        {
            String s = "mIsPooled: " + pooled + ", mExplicitRefCount: " + refCount.get();
            return s + ", " + super.toString();
        }
    }

    /**
     * Adds target size, source size and cache flags that the gallery branch of executeRequest and
     * loadImage read.
     */
    public abstract static class ImageLoadRequest extends PoolableLoadRequest implements com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.ImageLoadRequest {
        /**
         * For URI-based local requests it carries the orientation string given to initForUri,
         * which is passed to loadThumbnail.
         */
        protected String cacheTag;
        /**
         * Target size; when scaleToSize is set and the decoded bitmap differs, the worker rescales
         * to exactly this size.
         */
        protected int width, height;
        protected int sourceWidth, sourceHeight;
        /**
         * When set, loadImage checks the bitmap cache on the caller's thread and can answer at
         * once without queuing.
         */
        protected boolean useCache = false;
        protected boolean scaleToSize = true;
        /**
         * When set, loadImage drops the request if an unfinished task with the same cache key is
         * still tracked.
         */
        protected boolean cancelIfPending = false;
        /**
         * Passed to loadDrawable and wrapBitmap to say whether a decoded bitmap may be kept in the
         * cache.
         */
        protected boolean cacheable = true;
        /**
         * Passed to loadDrawable; for cloud requests loadImage also hands it to
         * downloadManager.setNetworkSpeed.
         */
        protected float sampleScale;
        protected boolean forceReload = false;

        protected ImageLoadRequest()
        {
        }

        public final void setCancelIfPending(final boolean flag)
        {
            cancelIfPending = flag;
        }

        public final void disableScaling(final boolean flag)
        {
            scaleToSize = false;
        }

        public final void enableCacheLookup(final boolean flag)
        {
            useCache = true;
        }

        public final void setCacheable(final boolean flag)
        {
            cacheable = flag;
        }

        public final void setSampleScale(final float gif_scale)
        {
            sampleScale = gif_scale;
        }

        public final void setForceReload(final boolean flag)
        {
            forceReload = true;
        }

        public final void setSourceSize(final int width, final int height)
        {
            sourceWidth = width;
            sourceHeight = height;
        }

        /**
         * Puts every field back to its declared default so an object taken from the pool behaves
         * like a new one.
         */
        @Override
        protected void reset()
        {
            super.reset();
            cacheTag = null;
            width = 0;
            height = 0;
            sourceWidth = 0;
            sourceHeight = 0;
            useCache = false;
            scaleToSize = true;
            cancelIfPending = false;
            cacheable = true;
            sampleScale = 0;
            forceReload = false;
        }
    }

    /**
     * Request for a cloud item's thumbnail; instances come from obtain and the pool's maximum size
     * follows setCacheSize.
     */
    public static class CloudLoadRequest extends ImageLoadRequest
    {
        protected static ObjectPoolFactory<CloudLoadRequest> pool = new ObjectPoolFactory<CloudLoadRequest>("CloudLR");

        String uri;
        ThumbnailLink link;

        private CloudLoadRequest()
        {
        }

        public final void initialize(String key, String uri, ThumbnailLink link, int width, int height, OnLoadResponseListener listener, String downloaderKey)
        {

            if (key == null || TextUtils.isEmpty(downloaderKey))
            {
                throw new NullPointerException("key/keyOfDownloader must not be null");
            }
            this.uri = uri;
            this.link = link;
            this.key = key;
            this.downloaderKey = downloaderKey;
            this.cacheKey = contentMapper.mapKey(key);
            if (listenerRef == null || listenerRef.get() != listener) {
                listenerRef = new WeakReference<OnLoadResponseListener>(listener);
            }
            this.width = width;
            this.height = height;

            if (!TextUtils.isEmpty(uri))
            {
                isPictureOfPlaylist = uri.startsWith("playlist://picture/");
                isVideoOfPlaylist = uri.startsWith("playlist://video/");

                isPlaylist = isPictureOfPlaylist || isVideoOfPlaylist;
                if (isPlaylist) {
                	playlistItemId = Uri.parse(uri).getLastPathSegment();
                }
            }
        }

        @Override
        protected final RequestMode getMode()
        {
            return RequestMode.CLOUD_GALLERY;
        }

        /**
         * Checks in order: a share_collection_item_key extra alone is enough, else a non-null link
         * decides by its own validity, else a non-empty uri; the worker reports an error instead
         * of downloading when this is false.
         */
        final boolean hasDownloadUri()
        {
            boolean hasDownloadLink = false;
            if(this.getExtra("share_collection_item_key") != null)
            {
                hasDownloadLink = true;
            }
            else if (link != null)
            {
                hasDownloadLink = link.isValid();
            }
            else
            {
                hasDownloadLink = !TextUtils.isEmpty(uri);
            }

            return hasDownloadLink;
        }

        final boolean isVideoPlaylist()
        {
            return isVideoOfPlaylist;
        }

        final boolean isPlaylist()
        {
            return isPlaylist;
        }

        private boolean isPictureOfPlaylist = false;
        private boolean isVideoOfPlaylist = false;
        private boolean isPlaylist = false;
        private String playlistItemId = null;
        
        public final String getPlaylistItemId()
        {
        	return playlistItemId;
        }

        /**
         * Takes an object from the pool under its lock or builds a new one; a reused object was
         * already reset when it was returned, so only the pooled flag and state need setting.
         */
        public static CloudLoadRequest obtain()
        {
            CloudLoadRequest r;
            synchronized (pool)
            {
                r = pool.acquire();
                if (r == null)
                {
                    r = new CloudLoadRequest();
                }
                else
                {
                    r.pooled = false;
                    r.state.set(0);
                }
            }
            return r;
        }

        /**
         * Reset and release happen under the same pool lock that obtain uses, so obtain never
         * hands out a half-reset object.
         */
        @Override
        protected final void returnToPool()
        {
            synchronized (pool)
            {
                reset();
                pool.release(this);
            }
        }

        @Override
        protected final void reset()
        {
            super.reset();
            uri = null;
            link = null;
            isPictureOfPlaylist = false;
            isPlaylist = false;
            isVideoOfPlaylist = false;
            playlistItemId = null;
        }
    }

    /**
     * Request for a local media thumbnail, either by content URI and media id or by file path.
     */
    public static class LocalLoadRequest extends ImageLoadRequest
    {
        protected static ObjectPoolFactory<LocalLoadRequest> pool = new ObjectPoolFactory<LocalLoadRequest>("LocalLR");

        /**
         * -1 means no media id; initForPath leaves it at that.
         */
        long mediaId = -1;
        protected boolean isUri;

        protected LocalLoadRequest()
        {
        }

        /**
         * Stores the orientation in cacheTag and keys the cache by the mapped URI string; the
         * worker later parses the key back into a Uri for loadThumbnail.
         */
        public final void initForUri(String key, long mediaId, boolean isUri, String orientation, int width, int height,
                com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener listener)
        {
            if (key == null)
            {
                throw new NullPointerException("key must not be null");
            }
            this.key = key;
            this.mediaId = mediaId;
            this.isUri = true;
            this.cacheTag = orientation;
            this.cacheKey = contentMapper.mapKey(key);
            listenerRef = new WeakReference<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener>(listener);
            this.width = width;
            this.height = height;
        }

        /**
         * Path-based requests are decoded in the worker with loadBitmap on the key itself.
         */
        public final void initForPath(String key, int width, int height,
                com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener listener)
        {
            if (key == null)
            {
                throw new NullPointerException("key must not be null");
            }
            this.key = key;
            this.cacheKey = contentMapper.mapKey(key);
            listenerRef = new WeakReference<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener>(listener);
            this.isUri = false;
            this.width = width;
            this.height = height;
        }

        @Override
        protected final RequestMode getMode()
        {
            return RequestMode.LOCAL_GALLERY;
        }

        public static LocalLoadRequest obtain()
        {
            LocalLoadRequest r;
            synchronized (pool)
            {
                r = pool.acquire();
                if (r == null)
                {
                    r = new LocalLoadRequest();
                }
                else
                {
                    r.pooled = false;
                    r.state.set(0);
                }
            }
            return r;
        }

        @Override
        protected final void reset()
        {
            super.reset();
            mediaId = -1;
            isUri = false;
        }

        @Override
        protected final void returnToPool()
        {
            synchronized (pool)
            {
                reset();
                pool.release(this);
            }
        }
    }

    /**
     * Request for a contact's picture; its pool keeps at most ten objects.
     */
    public static class ContactLoadRequest extends PoolableLoadRequest
    {
        protected static ObjectPoolFactory<ContactLoadRequest> pool = new ObjectPoolFactory<ContactLoadRequest>("ContactLR");
        static {
            pool.setMaxPoolSize(10);
        }

        /**
         * displayName, lookupKey, drawable and resolved carry the lookup result; loadContact sets
         * resolved and returns drawable when a cached lookup succeeds.
         */
        String displayName;
        String lookupKey;
        @SuppressWarnings("deprecation")
        BitmapDrawable drawable;
        boolean resolved;

        /**
         * The key is the phone number, or the email when the number is empty; unlike the other
         * requests the cache key is the raw key, not a mapped one.
         */
        public final void initialize(User contact, com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener listener)
        {
            key = contact.getPhoneNumber();
            if (TextUtils.isEmpty(key))
            {
                key = contact.getEmail();
            }
            this.cacheKey = key;
            listenerRef = new WeakReference<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener>(listener);
        }

        protected ContactLoadRequest()
        {
        }

        public final String getPhoneOrEmail()
        {
            return key;
        }

        public final String getDisplayName()
        {
            return displayName;
        }

        public final boolean isResolved()
        {
            return resolved;
        }

        @Override
        protected final RequestMode getMode()
        {
            return RequestMode.CONTACT_LOOKUP;
        }

        public static ContactLoadRequest obtain()
        {
            ContactLoadRequest r;
            synchronized (pool)
            {
                r = pool.acquire();
                if (r == null)
                {
                    r = new ContactLoadRequest();
                }
                else
                {
                    r.pooled = false;
                    r.state.set(0);
                }
            }
            return r;
        }

        @Override
        protected final void returnToPool()
        {
            synchronized (pool)
            {
                reset();
                pool.release(this);
            }
        }

        @Override
        protected final void reset()
        {
            super.reset();
            displayName = null;
            lookupKey = null;
            drawable = null;
            resolved = false;
        }
    }

    /**
     * Copies an existing thumbnail from the source key to a second key and may write a
     * screen-sized preview image; built with new, not pooled.
     */
    public static class CloneLoadRequest extends LoadRequest
    {
        private String descKey = null;
        String descCacheKey = null;
        String sourcePath = null;
        String localPath = null;

        /**
         * localPath starts equal to sourcePath; cloneThumbnail replaces it with the preview file
         * path only when it writes a new preview.
         */
        public CloneLoadRequest(String scrKey, String descKey, String sourcePath,
                com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener listener)
        {
            if (scrKey == null || descKey == null)
            {
                throw new NullPointerException("scrKey & descKey must not be null");
            }
            this.key = scrKey;
            this.descKey = descKey;
            this.sourcePath = sourcePath;
            this.localPath = sourcePath;
            this.cacheKey = contentMapper.mapKey(scrKey);
            this.descCacheKey = contentMapper.mapKey(descKey);
            listenerRef = new WeakReference<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener>(listener);
        }

        public final String getLocalPath()
        {
            return localPath;
        }

        public final String getSourcePath()
        {
            return sourcePath;
        }

        @Override
        protected final RequestMode getMode()
        {
            return RequestMode.CLONE;
        }
    }

    /**
     * Stores, reads or removes a file path in the value index; the stored key is a type prefix
     * followed by the caller's key.
     */
    public static class ValueLoadRequest extends LoadRequest
    {
        public enum ValueRequestMode {
            SAVE, GET, IGNORE
        }

        public enum ValueType {
            IMAGE, SONG, VIDEO, DOCS, OTHER
        }

        public enum ImageValueCheckType {
            LOCAL_PATH_ONLY, PREVIEW_PATH_ONLY, PREVIEW_THEN_LOCAL
        }

        String valueKey;
        ValueType valueType;
        ValueRequestMode requestMode;
        String value = null;
        private boolean isPreview = false;
        ImageValueCheckType checkType = ImageValueCheckType.PREVIEW_THEN_LOCAL;
        String prefix;

        /**
         * Picks the index prefix from the value type; for IMAGE a value under previewDir uses the
         * preview prefix. For example key abc with VIDEO becomes value_index_prefix:video:abc
         * before mapping, and a null type falls through to IllegalArgumentException.
         */
        public ValueLoadRequest(String key, ValueType valueType, ValueRequestMode requestMode, String value,
                com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener listener)
        {
            String key2 = null;
            if (key == null)
            {
                throw new NullPointerException("key must not be null");
            }
            if (valueType == ValueType.IMAGE)
            {
                if (!TextUtils.isEmpty(value))
                {
                    isPreview = value.startsWith(previewDir);
                    if (!isPreview)
                    {
                        prefix = "value_index_prefix:image:";
                    }
                    else
                    {
                        prefix = "value_index_prefix:image:preview:";
                    }
                }
                else
                {
                    prefix = "value_index_prefix:image:";
                }
            }
            else if (valueType == ValueType.VIDEO)
            {
                prefix = "value_index_prefix:video:";
            }
            else if (valueType == ValueType.SONG)
            {
                prefix = "value_index_prefix:song:";
            }
            else if (valueType == ValueType.DOCS)
            {
                prefix = "value_index_prefix:docs:";
            }
            else if (valueType == ValueType.OTHER)
            {
                prefix = "value_index_prefix:other:";
            }
            else
            {
                throw new IllegalArgumentException("invalid valueType: " + valueType);
            }
            this.valueKey = key;
            key2 = prefix + this.valueKey;
            this.valueType = valueType;
            this.requestMode = requestMode;
            this.key = key2;
            this.value = value;
            this.cacheKey = contentMapper.mapKey(this.key);
            listenerRef = new WeakReference<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener>(listener);
        }

        public final void setCheckType(ImageValueCheckType type)
        {
            checkType = type;
        }

        public final ValueRequestMode getRequestMode()
        {
            return requestMode;
        }

        /**
         * Returns the caller's key without its prefix, or null when the key does not start with
         * the current prefix; GET image lookups may change prefix and key together, so the two
         * stay consistent.
         */
        public final String getKeySuffix()
        {
            if (key != null)
            {
                String key2 = key;
                if (key2.startsWith(prefix))
                {
                    return key2.substring(prefix.length());
                }
            }
            return null;
        }

        @Override
        protected final RequestMode getMode()
        {
            return RequestMode.VALUE;
        }

    }

    /**
     * Validates and timestamps the request, trims finished tasks first, then queues it; only
     * CloneLoadRequest is accepted.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void submitCloneRequest(com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest req)
    {
        LoadRequest req2 = (LoadRequest) req;
        if (req2 == null || req2.key == null || TextUtils.isEmpty(req2.key))
        {
            throw new IllegalArgumentException("null or empty request");
        }
        if (!(req instanceof CloneLoadRequest))
        {
            throw new IllegalArgumentException("only CloneLoadRequest is allowed");
        }

        req2.timestamp = System.currentTimeMillis();
        trimPending();

        if (executor.isShutdown() == false)
        {
            // Tracking the future under the cache key lets isPending and cancelPending find this
            // task later.
            pendingRequests.add(new RequestParams(req2.cacheKey, executor.submit(createTask((LoadRequest) req))));
        }
        else
        {
            // After shutdown the request is only logged; no listener callback follows.
            log.warning(LOG_TAG, "service already shutdown");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void submitValueRequest(com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest req)
    {
        LoadRequest req2 = (LoadRequest) req;
        if (req2 == null || req2.key == null || TextUtils.isEmpty(req2.key))
        {
            throw new IllegalArgumentException("null or empty request");
        }
        if (!(req instanceof ValueLoadRequest))
        {
            throw new IllegalArgumentException("only ValueLoadRequest is allowed");
        }

        req2.timestamp = System.currentTimeMillis();
        trimPending();

        if (executor.isShutdown() == false)
        {
            pendingRequests.add(new RequestParams(req2.cacheKey, executor.submit(createTask((LoadRequest) req))));
        }
        else
        {
            log.warning(LOG_TAG, "service already shutdown");
        }
    }

    /**
     * Answers from the bitmap cache on the caller's thread when allowed and possible; otherwise
     * queues a task and returns null, and the result reaches the listener from a worker thread.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final Drawable loadImage(final com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest request)
    {
        final ImageLoadRequest load = (ImageLoadRequest) request;
        if (load == null || load.key == null || TextUtils.isEmpty(load.key))
        {
            throw new IllegalArgumentException("null or empty request");
        }
        if (load instanceof CloudLoadRequest)
        {
            downloadManager.setNetworkSpeed(((CloudLoadRequest) load).sampleScale);
        }

        // The fast path runs only when the caller enabled cache lookup and the cache already holds
        // the key.
        if (load.useCache && bitmapCache.containsKey(load.cacheKey))
        {
            Drawable drawable = bitmapCache.getDrawable(load.cacheKey);
            final Bitmap bm = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
            if (bm != null && bm.isRecycled() == false)
            {
                OnLoadResponseListener listener = load.getListener();
                if (listener != null)
                {
                    drawable = listener.decorate(drawable, request);
                }
                // A cloud request served from cache goes through recycle right away; with no
                // holders it returns to its pool, so the caller cannot use it afterwards.
                if (load instanceof CloudLoadRequest)
                {
                    ((CloudLoadRequest) load).recycle();
                }
                return drawable;
            }
            else
            {
                // A recycled or missing cached bitmap falls through to the queued load below.
                log.warning(LOG_TAG, "loadImage, bitmap: %s is recycled", bm);
            }
        }

        // A request with cancelIfPending set is dropped while a task for the same cache key is
        // still pending.
        if (load.cancelIfPending && isPending(request))
        {
            load.recycle();
            return null;
        }

        // Cancels at most the newest tracked task with the same cache key, without interrupting it
        // if it is already running.
        if (!swapEnabled)
        {
            cancelPending(request);
        }
        // The timestamp is taken just before submission, after the cache check and the pending
        // checks.
        load.timestamp = System.currentTimeMillis();

        if (executor.isShutdown() == false)
        {
            pendingRequests.add(new RequestParams(load.cacheKey, executor.submit(createTask((LoadRequest) request))));
        }
        else
        {
            log.warning(LOG_TAG, "service already shutdown");
        }

        // Trimming after adding counts the new task toward maxPendingTasks, so one oldest task may
        // be cancelled to make room.
        trimPending();
        return null;
    }

    /**
     * A contact found by the cached lookup is returned at once and marked resolved; otherwise a
     * task is queued and null is returned.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final Drawable loadContact(com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest req)
    {
        LoadRequest req2 = (LoadRequest) req;
        if (req2 == null || req2.key == null || TextUtils.isEmpty(req2.key))
        {
            throw new IllegalArgumentException("null or empty request");
        }
        if (!(req instanceof ContactLoadRequest))
        {
            throw new IllegalArgumentException("only ContactLoadRequest is allowed");
        }

        req2.timestamp = System.currentTimeMillis();
        if (ContactLookupLoader.lookupCached((ContactLoadRequest) req))
        {
            ((ContactLoadRequest) req).resolved = true;
            return ((ContactLoadRequest) req).drawable;
        }

        trimPending();

        if (executor.isShutdown() == false)
        {
            pendingRequests.add(new RequestParams(req2.cacheKey, executor.submit(createTask((LoadRequest) req))));
        }
        else
        {
            log.warning(LOG_TAG, "service already shutdown");
        }
        return null;
    }

    /**
     * Order matters: stop and wake the swap thread, mark finished before clearing the cache,
     * cancel tracked tasks with interruption, stop the executor, then shut the download manager
     * and close the shared mapper.
     */
    @Override
    public final void shutdown(boolean deleteCache)
    {
        stopped = true;
        if (swapThread != null)
        { // stops the swapping thread if needed
            synchronized (pendingSwaps)
            {
                pendingSwaps.notifyAll();
            }
        }
        finished = true;
        this.clearCache(deleteCache);

        for (RequestParams r : pendingRequests)
        {
            if (r != null && r.future != null)
            {
                r.future.cancel(true);
            }
        }
        pendingRequests.clear();

        if (executor != null)
        {
            executor.shutdown();
        }
        if (downloadManager != null)
        {
            downloadManager.shutdown();
            downloadManager = null;
        }
        if (contentMapper != null)
        {
            contentMapper.close();
        }
    }

    /**
     * Frees the pooled scratch buffers and the static PictureHelper cache; the bitmap cache itself
     * is untouched.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void trimMemory()
    {
        if (bufferPool != null)
        {
            bufferPool.clear();
        }
        if (pictureHelper != null)
        {
            PictureHelper.clearCache();
        }
    }

    /**
     * notifyAll wakes workers waiting for an equal active request; after the set is cleared they
     * proceed, and workers already running will not find their request in the set when they finish
     * and will log a warning.
     */
    @Override
    public final void clearCache(boolean deleteCache)
    {
        synchronized (activeRequests)
        {
            activeRequests.notifyAll();
            activeRequests.clear();
        }
        bitmapCache.clear(deleteCache, finished);
    }

    /**
     * A tracked entry counts as pending when its cache key matches and its future is absent or not
     * yet done.
     */
    private boolean isPending(final com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest request)
    {
        for (RequestParams r : pendingRequests)
        {
            if (r != null && (r.future == null || !r.future.isDone())
                    && TextUtils.equals(r.key, request.getCacheKey()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from the newest entry and cancels only the first match, without interrupting a
     * running task.
     */
    private void cancelPending(final com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest
        request)
    {
        String key = request.getCacheKey();
        RequestParams r = null;
        for (int i = pendingRequests.size() - 1; i >= 0; i--)
        {
            if (TextUtils.equals(pendingRequests.get(i).key, key))
            {
                r = pendingRequests.remove(i);
                break;
            }
        }
        if (r != null)
        {
            r.future.cancel(false);

            log.debug(LOG_TAG, "purge task (%s)", key);
        }
    }

    /**
     * First drops entries whose futures are done or cancelled, stepping the index back after each
     * removal so no entry is skipped. Then, if more than maxPendingTasks remain, cancels the
     * oldest with interruption; for example with a limit of 20 and 22 live entries one is
     * cancelled and 21 stay. Returns whether that cancel succeeded.
     */
    private boolean trimPending()
    {
        boolean canceled = false;
        RequestParams r;
        Future<LoadRequest> future;
        for (int i = 0; i < pendingRequests.size(); i++)
        {
            r = pendingRequests.get(i);
            if (r != null)
            {
                future = r.future;
                if (future != null && (future.isDone() || future.isCancelled()))
                {
                    pendingRequests.remove(i);
                    i--;
                }
            }
        }
        if (pendingRequests.size() > maxPendingTasks)
        {
            r = pendingRequests.remove(0);
            if (r != null)
            {
                future = r.future;
                if (future != null)
                {
                    canceled = future.cancel(true);

                    if (canceled)
                    {
                        log.debug(LOG_TAG, "task (%s) canceled: %b", r.key, canceled);
                    }
                    else
                    {
                        log.warning(LOG_TAG, "task: %s can't canceled", future);
                    }
                }
            }
        }
        return canceled;
    }

    /**
     * Pairs a task's cache key with its Future so tasks can be matched by key.
     */
    static class RequestParams {
        public final String key;
        public final Future<LoadRequest> future;

        public RequestParams(String key, Future<LoadRequest> future) {
            this.key = key;
            this.future = future;
        }
    }

    /**
     * Hands out a 16 KiB array from the pool, allocating one when the pool is empty; the pool lock
     * guards acquire, and callers give the array back with bufferPool.release.
     */
    final byte[] obtainBuffer()
    {
        byte[] tempStorage;
        synchronized (bufferPool)
        {
            tempStorage = bufferPool.acquire();
            if (tempStorage == null)
            {
                log.debug(LOG_TAG, "getInTempStorage, allocate new buffer");
                tempStorage = new byte[16 * 1024];
            }
        }
        return tempStorage;
    }

    /**
     * Captures the request in a Callable for the executor; the Callable returns the same request
     * once handling ends.
     */
    private Callable<LoadRequest> createTask(final LoadRequest request)
    {
        return new Callable<LoadRequest>()
        {
            @Override
            public LoadRequest call()
            {
                return executeRequest();
            }

            private LoadRequest executeRequest()
            {
                // State 1 means a worker has picked the task up but not started work.
                request.state.set(1);
                // Requests stamped at or before the moment loading was disabled are dropped
                // without any callback; for example disabled at 1000 ms, a request stamped 990 is
                // dropped and one stamped 1005 runs.
                if (loadingDisabledAt != 0 && request.timestamp <= loadingDisabledAt)
                {
                    if (request instanceof Poolable)
                    {
                        ((Poolable) request).recycle();
                    }
                    return request;
                }
                // Waits while an equal request (same key) is running, so one key is never worked
                // on by two threads at once; an interrupt abandons the request and recycles it.
                synchronized (activeRequests)
                {
                    while (activeRequests.contains(request))
                    {
                        try
                        {
                            activeRequests.wait();
                        }
                        catch (InterruptedException e)
                        {
                            log.debug(LOG_TAG, "interrupted: %s, request: %s", e, request);
                            if (request instanceof Poolable)
                            {
                                ((Poolable) request).recycle();
                            }
                            return request;
                        }
                    }
                    activeRequests.add(request);
                }
                // State 2 means the request is in the active set and being worked on.
                request.state.set(2);
                try
                {
                    // The worker's own hold on a poolable request, dropped again by release in the
                    // finally block.
                    if (request instanceof Poolable)
                    {
                        ((PoolableLoadRequest) request).retain();
                    }

                    RequestMode mode = request.getMode();
                    if (mode == RequestMode.CLOUD_GALLERY || mode == RequestMode.LOCAL_GALLERY)
                    {
                        final String cacheKey = request.cacheKey;
                        final ImageLoadRequest load = (ImageLoadRequest) request;
                        // loadDrawable looks up the cache by the mapped key with the request's
                        // cacheable flag and sample scale.
                        BitmapDrawable drawable = bitmapCache.loadDrawable(cacheKey, load.cacheable,
                                load.sampleScale);
                        Bitmap data = drawable == null ? null : drawable.getBitmap();
                        // Null or recycled data means the cache could not supply it, so the bitmap
                        // is produced from its source.
                        if (data == null || data.isRecycled())
                        {
                            log.debug(LOG_TAG, "not in cache, go for loading %s ", cacheKey);
                            if (request.getMode() == RequestMode.LOCAL_GALLERY)
                            {
                                byte[] tempStorage;
                                // URI requests decode through the media id and orientation using a
                                // pooled scratch buffer, which is handed back right after the
                                // call.
                                if (((LocalLoadRequest) request).isUri)
                                {
                                    tempStorage = obtainBuffer();
                                    data = localDescriptionFactory.loadThumbnail(Uri.parse(request.key),
                                            ((LocalLoadRequest) request).mediaId, ((LocalLoadRequest) request).isUri,
                                            ((LocalLoadRequest) request).cacheTag, tempStorage);
                                    bufferPool.release(tempStorage);
                                }
                                else
                                {
                                    data = localDescriptionFactory.loadBitmap(request.key);
                                }
                            }
                            else if (request.getMode() == RequestMode.CLOUD_GALLERY)
                            {
                                // Cloud requests take one of three outcomes, and only the last
                                // starts a download; each returns early, so the finally block
                                // still runs but state stays 2 because 3 is never set on this
                                // path.
                                if (!((CloudLoadRequest) request).hasDownloadUri())
                                {
                                    OnLoadResponseListener listener = request.getListener();
                                    if (listener != null)
                                    {
                                        listener.onError(request, new ModelException("No download uri detected"));
                                    }
                                }
                                else if (!offlineModeManager.isAppInOnlineMode())
                                {
                                    OnLoadResponseListener listener = request.getListener();
                                    if (listener != null)
                                    {
                                        listener.onError(request, new ModelException(
                                                "not online mode, ignore thumbnail download"));
                                    }
                                }
                                else
                                {
                                    // The extra hold keeps the request out of the pool while the
                                    // download is in flight; for example the count goes 1 to 2
                                    // here and back to 1 in finally, so recycle does not pool it
                                    // until another release.
                                    load.retain();
                                    ThumbnailDownloadManager.ThumbnailDownloadParams params = new ThumbnailDownloadManager.ThumbnailDownloadParams(
                                            ((CloudLoadRequest) request).link, ((CloudLoadRequest) request).uri,
                                            load.sourceWidth, load.sourceHeight, load.width, load.height,
                                            request.timestamp);
                                    params.setRequest((CloudLoadRequest) request);
                                    downloadManager.download(params);
                                }
                                return request;
                            }

                            // Only local requests reach this point; a failed decode throws and is
                            // turned into an onError call by the catch block below.
                            if (data == null)
                            {
                                throw new RuntimeException("data can't be decoded to bitmap");
                            }
                            // Puts the freshly decoded bitmap into the cache under the mapped key
                            // and uses the returned drawable for the listener.
                            drawable = bitmapCache.wrapBitmap(cacheKey, data, request.timestamp, load.cacheable);
                        }

                        // Rescales to exactly the requested size, so aspect ratio is not kept; for
                        // example a 200x150 decode for a 96x96 request becomes 96x96, wrapped in a
                        // retained RecyclingBitmapDrawable.
                        if (load.scaleToSize
                                && (data.getWidth() != load.width || data.getHeight() != load.height))
                        {
                            data = Bitmap.createScaledBitmap(data, load.width,
                                    load.height, true);
                            RecyclingBitmapDrawable drawable1 = new RecyclingBitmapDrawable(log, resources,
                                    data, (BitmapRecyclar) bitmapCache);
                            drawable1.setRetained(true);
                            drawable = drawable1;
                        }

                        if (drawable != null && data != null)
                        {
                            OnLoadResponseListener listener = request.getListener();
                            if (listener != null)
                            {
                                // Hold taken on behalf of the listener, so after the finally
                                // block's release the count stays at 1 and the request is not
                                // pooled while the listener uses it.
                                load.retain();
                                Drawable decorated = listener.decorate(drawable, request);
                                listener.onLoaded(request, decorated);
                            }
                            else
                            {
                                log.warning(LOG_TAG, "key: %s, listener: %s", cacheKey, request.getListener());
                            }
                        }
                        else
                        {
                            log.warning(LOG_TAG, "key: %s, data: %s", cacheKey, data);
                        }
                        // State 3 lets the finally block move the request to released.
                        request.state.set(3);
                    }
                    else if (mode == RequestMode.VALUE)
                    {
                        // SAVE stores the given value and echoes it back, GET reads it, and any
                        // other mode removes the entry, which leaves path null and so ends in
                        // onError.
                        final String cacheKey = request.cacheKey;
                        final ValueLoadRequest valueRequest = (ValueLoadRequest) request;
                        String path = null;
                        if (valueRequest.requestMode == ValueLoadRequest.ValueRequestMode.SAVE)
                        {
                            path = valueRequest.value;
                            fileIndexer.addValue(cacheKey, path);
                        }
                        else if (valueRequest.requestMode == ValueLoadRequest.ValueRequestMode.GET)
                        {
                            if (valueRequest.valueType == ValueLoadRequest.ValueType.IMAGE)
                            {
                                // Image GET lookups rewrite prefix, key and cache key on the
                                // request itself, so afterwards getKeySuffix and the listener see
                                // the key that was actually searched.
                                if (valueRequest.checkType == ValueLoadRequest.ImageValueCheckType.PREVIEW_PATH_ONLY)
                                {
                                    valueRequest.prefix = "value_index_prefix:image:preview:";
                                    valueRequest.key = valueRequest.prefix + valueRequest.valueKey;
                                    valueRequest.cacheKey = contentMapper.mapKey(valueRequest.key);
                                    path = fileIndexer.getValue(valueRequest.cacheKey);
                                }
                                else if (valueRequest.checkType == ValueLoadRequest.ImageValueCheckType.LOCAL_PATH_ONLY)
                                {
                                    valueRequest.prefix = "value_index_prefix:image:";
                                    valueRequest.key = valueRequest.prefix + valueRequest.valueKey;
                                    valueRequest.cacheKey = contentMapper.mapKey(valueRequest.key);
                                    path = fileIndexer.getValue(valueRequest.cacheKey);
                                }
                                else
                                {
                                    // first try to find in {preview} then try to
                                    // find in {local}
                                    valueRequest.prefix = "value_index_prefix:image:preview:";
                                    valueRequest.key = valueRequest.prefix + valueRequest.valueKey;
                                    valueRequest.cacheKey = contentMapper.mapKey(valueRequest.key);
                                    path = fileIndexer.getValue(valueRequest.cacheKey);
                                    if (path == null || new File(path).exists() == false)
                                    {
                                        valueRequest.prefix = "value_index_prefix:image:";
                                        valueRequest.key = valueRequest.prefix + valueRequest.valueKey;
                                        valueRequest.cacheKey = contentMapper.mapKey(valueRequest.key);
                                        path = fileIndexer.getValue(valueRequest.cacheKey);
                                    }
                                }

                            }
                            else
                            {
                                path = fileIndexer.getValue(cacheKey);
                            }
                        }
                        else
                        {
                            fileIndexer.removeValue(cacheKey);
                        }
                        // A found path goes to onValueLoaded; any null path, including every
                        // remove, is reported as an error when a listener exists.
                        if (path != null && request.getListener() != null)
                        {
                            request.getListener().onValueLoaded(request, path);
                        }
                        else if (request.getListener() != null)
                        {
                            request.getListener().onError(request, new ModelException("operation failed"));
                        }
                        else
                        {
                            log.warning(LOG_TAG, "load value, listener is null");
                        }
                    }
                    else if (mode == RequestMode.CLONE)
                    {
                        // The clone result is delivered through the listener inside
                        // cloneThumbnail; its return value is not used here.
                        cloneThumbnail();
                    }
                    else if (mode == RequestMode.CONTACT_LOOKUP)
                    {
                        // A new loader per request; when nothing is found the listener gets null
                        // undecorated through onLoaded, not an error.
                        ContactLookupLoader loader = new ContactLookupLoader(context, log);
                        loader.setRequest((ContactLoadRequest) request);
                        BitmapDrawable drawable = loader.load();
                        OnLoadResponseListener listener = request.getListener();
                        if (listener != null)
                        {
                            ((ContactLoadRequest) request).retain();
                            Drawable result = drawable;
                            if (drawable != null)
                            {
                                result = listener.decorate(drawable, request);
                            }
                            listener.onLoaded(request, result);
                        }
                        else
                        {
                            log.warning(LOG_TAG, "key: %s, listener: %s", request.key, request.getListener());
                        }
                        request.state.set(3);
                    }
                }
                catch (Throwable e)
                {
                    OnLoadResponseListener listener = request.getListener();
                    if (listener != null)
                    {
                        listener.onError(request, e);
                    }
                    log.error(LOG_TAG, "error handling request.key: %s, %s, e: %s", request.key, request, e);
                    request.state.set(3);
                }
                finally
                {
                    // Removal and notifyAll happen under the same lock the waiting workers use, so
                    // a worker blocked on an equal key wakes after this request leaves the set.
                    synchronized (activeRequests)
                    {
                        boolean removed = activeRequests.remove(request);
                        if (removed == false)
                        {
                            log.warning(LOG_TAG, "request is not remove! %s, mActiveRequests.size: %d, remains: %s",
                                    request, activeRequests.size(), new ObjectArray(activeRequests.toArray()));
                        }
                        activeRequests.notifyAll();
                        if (request.state.get() == 3)
                        {
                            request.state.set(4); // released state
                        }
                        // Drops the worker's hold and returns the request to its pool when no one
                        // else holds it; for example with no listener the count goes 1 to 0 and
                        // recycle pools it.
                        if (request instanceof PoolableLoadRequest)
                        {
                            ((PoolableLoadRequest) request).release();
                            ((PoolableLoadRequest) request).recycle();
                        }
                    }
                }
                return request;
            }

            // Gets the source bitmap from the cache without caching it again, or decodes it from
            // the request tag, optionally writes a preview file, then stores the bitmap under the
            // target key.
            private LoadRequest cloneThumbnail() throws IOException, ClassNotFoundException, IllegalAccessException,
                    NoSuchFieldException, NoSuchMethodException
            {
                final String cacheKey = request.cacheKey;
                final BitmapDrawable drawable = bitmapCache.loadDrawable(cacheKey, false, -1F);
                Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
                CloneLoadRequest cloneReq = (CloneLoadRequest) request;
                // Only a ThumbnailRequestTag supplies the URI, media id, orientation and file path
                // needed for the fallback decode and the preview.
                ThumbnailCacheManager.ThumbnailRequestTag tag = cloneReq.tag instanceof ThumbnailCacheManager.ThumbnailRequestTag ? (ThumbnailCacheManager.ThumbnailRequestTag) cloneReq.tag : null;
                if (bitmap == null || bitmap.isRecycled())
                {
                    log.debug(LOG_TAG, "can't find in cache, try to load in local.");
                    if (tag != null)
                    {
                        if (tag.isUri)
                        {
                            byte[] tempStorage = obtainBuffer();
                            bitmap = localDescriptionFactory.loadThumbnail(Uri.parse(tag.uri), tag.mediaId, true,
                                    tag.orientation, tempStorage);
                            bufferPool.release(tempStorage);
                        }
                        else
                        {
                            bitmap = localDescriptionFactory.loadBitmap(tag.uri);
                        }
                    }
                }
                // A preview is considered only for URI-based tags with a non-empty source path.
                if (tag != null && tag.isUri)
                {
                    if (!TextUtils.isEmpty(cloneReq.sourcePath))
                    {
                        String extension = Path.retrieveExtension(cloneReq.sourcePath);
                        if (TextUtils.isEmpty(extension))
                        {
                            extension = "jpg";
                        }
                        // Preview file name is the mapped target key plus the source extension,
                        // jpg when none is found.
                        String toPath = previewDir + cloneReq.descCacheKey + "." + extension;
                        // An existing preview is kept as is and localPath stays the source path.
                        if (new File(toPath).exists())
                        {
                            log.debug(LOG_TAG, "previewImage: %s already exists, ignore", toPath);
                        }
                        else
                        {
                            byte[] tempStorage = obtainBuffer();
                            int[] dimensions = pictureHelper.getImageSize(tag.filePath, tempStorage);
                            bufferPool.release(tempStorage);

                            // Skips the preview when the image is smaller than the screen in
                            // either orientation; for a 1080x1920 screen an 800x1200 image is
                            // skipped and a 2000x1000 image gets a preview.
                            if (dimensions[0] < previewWidth && dimensions[1] < previewHeight
                                    || dimensions[0] < previewHeight && dimensions[1] < previewWidth)
                            {
                                log.debug(LOG_TAG,
                                        "no need for create previewImage o{w: %d, h: %d}, v{w: %d, h: %d}",
                                        dimensions[0], dimensions[1], previewWidth, previewHeight);
                            }
                            else
                            {
                                log.debug(LOG_TAG, "create previewImage: %s", toPath);
                                Bitmap previewBmp = pictureHelper.createPictureWithOptions(tag.filePath, previewWidth,
                                        previewHeight, false, false);
                                if (previewBmp != null)
                                {
                                    // Rescales only when the decoded bitmap is not already exactly
                                    // screen-sized.
                                    if (previewBmp.getWidth() != previewWidth
                                            || previewBmp.getHeight() != previewHeight)
                                    {
                                        int maxW = previewWidth;
                                        int maxH = previewHeight;
                                        float bmpW = previewBmp.getWidth();
                                        float bmpH = previewBmp.getHeight();

                                        int L, S;
                                        // L and S are the screen's long and short sides, and maxL
                                        // and minS the bitmap's, so the ratios compare like with
                                        // like whatever the orientations.
                                        if (maxW > maxH)
                                        {
                                            L = maxW;
                                            S = maxH;
                                        }
                                        else
                                        {
                                            L = maxH;
                                            S = maxW;
                                        }
                                        float maxL, minS;
                                        if (bmpW > bmpH)
                                        {
                                            maxL = bmpW;
                                            minS = bmpH;
                                        }
                                        else
                                        {
                                            maxL = bmpH;
                                            minS = bmpW;
                                        }

                                        // Takes the larger ratio unless that makes a side more
                                        // than 2.2 times the screen side. For a 1080x1920 screen,
                                        // 1500x1000 gives ratios 1.28 and 1.08 and keeps 1.28
                                        // (1920x1280); 1000x200 gives 1.92 and 5.4, and 5.4 would
                                        // make width 5400 above 2376, so 1.92 is used (1920x384).
                                        float ratioL = L / maxL;
                                        float ratioS = S / minS;
                                        log.debug(LOG_TAG, "scaleL: %.2f, scaleS: %.2f", ratioL, ratioS);
                                        float ratio = Math.max(ratioL, ratioS);
                                        if (bmpW * ratio > previewWidth * 2.2F
                                                || bmpH * ratio > previewHeight * 2.2F)
                                        {
                                            // min scale
                                            log.debug(LOG_TAG, "return min");
                                            ratio = Math.min(ratioL, ratioS);
                                        }
                                        else
                                        {
                                            log.debug(LOG_TAG, "return max");
                                        }
                                        Matrix menta = new Matrix();
                                        menta.postScale(ratio, ratio);
                                        previewBmp = Bitmap.createBitmap(previewBmp, 0, 0, previewBmp.getWidth(),
                                                previewBmp.getHeight(), menta, true);
                                    }
                                    log.debug(LOG_TAG, "image to compressed: {w: %d, h: %d}", previewBmp.getWidth(),
                                            previewBmp.getHeight());
                                    // JPEG at quality 90; only a successful compress leads to the
                                    // EXIF write and the localPath update.
                                    if (previewBmp.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(toPath)))
                                    {
                                        ExifInterface exif = new ExifInterface(toPath);
                                        int orientation = 0;
                                        try
                                        {
                                            // A missing or non-numeric orientation leaves 0, which
                                            // is written as normal orientation; values other than
                                            // 0, 90, 180 or 270 leave the tag unset but attributes
                                            // are still saved.
                                            orientation = Integer.parseInt(tag.orientation);
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                        log.debug(LOG_TAG, "saving orientation: %d", orientation);
                                        if (orientation == 0)
                                        {
                                            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                                    String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                                        }
                                        else if (orientation == 90)
                                        {
                                            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                                        }
                                        else if (orientation == 180)
                                        {
                                            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                                        }
                                        else if (orientation == 270)
                                        {
                                            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                                        }
                                        exif.saveAttributes();

                                        cloneReq.localPath = toPath;
                                    }
                                    else
                                    {
                                        log.debug(LOG_TAG, "save preview image: %s from %s failed", toPath,
                                                cloneReq.sourcePath);
                                    }
                                }
                                else
                                {
                                    log.debug(LOG_TAG, "can't create temp bitmap: %s", cloneReq.sourcePath);
                                }
                            }
                        }
                    }
                    else
                    {
                        log.debug(LOG_TAG, "key: %s has no local path", cacheKey);
                    }
                }
                // Success depends only on having a bitmap; whether a preview was written does not
                // affect it.
                if (bitmap == null)
                {
                    log.debug(LOG_TAG, "Can't clone thumbnail");
                    OnLoadResponseListener listener = request.getListener();
                    if (listener != null)
                    {
                        listener.onError(request, new ModelException("Can't clone thumbnail"));
                    }
                }
                else
                {
                    log.debug(LOG_TAG, "clone thumbnail success!, descKey: %s", cloneReq.descCacheKey);
                    // Stored under the target key as cacheable, and the resulting drawable goes to
                    // the listener undecorated.
                    BitmapDrawable exists = bitmapCache.wrapBitmap(cloneReq.descCacheKey, bitmap, request.getTimestamp(),
                            true);
                    if (request.getListener() != null)
                    {
                        request.getListener().onLoaded(request, exists);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Forwards the size to the download manager in every case; only a positive size also resizes
     * the cloud request pool and the bitmap cache, whose capacity is size times scaleFactor
     * truncated, for example 40 times 1.5 gives 60.
     */
    @Override
    public final void setCacheSize(int size)
    {
        cacheSize = size;
        if (downloadManager != null)
        {
            downloadManager.applyConfig(size);
        }
        if (cacheSize > 0)
        {
            CloudLoadRequest.pool.setMaxPoolSize(cacheSize / 1);
            if (bitmapCache instanceof BasicBitmapCache)
            {
                BasicBitmapCache cache = (BasicBitmapCache) bitmapCache;
                cache.setCacheSize((int) (size * scaleFactor), cacheSize / 1);
            }
        }
    }

    /**
     * Returns -1 when swapping is off, otherwise the stack size before this call. Keys are pushed,
     * then the stack is cut to cacheSize entries from the bottom, dropping the newest; for example
     * cacheSize 3 with a then b, c, d pushed leaves a, b, c.
     */
    @Override
    public final int queueSwaps(List<String> keys)
    {
        if (swapThread == null)
            return -1;
        int remaining = pendingSwaps.size();
        synchronized (pendingSwaps)
        {
            for (String key : keys)
            {
                pendingSwaps.push(key);
            }
            if (pendingSwaps.size() > cacheSize * 1)
            {
                for (int i = cacheSize * 1; i < pendingSwaps.size();)
                {
                    pendingSwaps.remove(i);
                }
            }
            pendingSwaps.notifyAll();

            if (remaining > 0)
            {
                log.debug(LOG_TAG, "swapOldestCachedThumbnailsWidth, remaining: %d, before: %d", pendingSwaps.size(),
                        remaining);
            }
        }

        return remaining;
    }

    /**
     * Returns -1 when swapping is off, otherwise how many keys were dropped; waking the swap
     * thread lets it find the stack empty and wait again.
     */
    @Override
    public final int clearSwaps()
    {
        if (swapThread == null)
            return -1;
        int size = pendingSwaps.size();
        if (size > 0)
        {
            synchronized (pendingSwaps)
            {
                pendingSwaps.clear();
                pendingSwaps.notifyAll();
            }
            log.debug(LOG_TAG, "removeOlds, remaining: %d, before: %d", pendingSwaps.size(), size);
        }
        return size;
    }

    /**
     * Makes daemon worker threads at minimum priority, numbered from 1 in their names, so they do
     * not keep the process alive.
     */
    static class ImageThreadFactory implements ThreadFactory
    {
        private final AtomicInteger threadCounter = new AtomicInteger(1);;

        final ThumbnailCacheManagerImpl manager;

        private ImageThreadFactory(ThumbnailCacheManagerImpl cacheManagerImpl) {
            manager = cacheManagerImpl;
        }

        @Override
        public Thread newThread(final Runnable r)
        {
            Thread th = new Thread(r, "CachingThread #" + threadCounter.getAndIncrement());
            th.setDaemon(true);
            th.setPriority(Thread.MIN_PRIORITY);
            return th;
        }
    }

    static class ThumbnailSwapThread extends Thread
    {
        final ThumbnailCacheManagerImpl manager;

        private ThumbnailSwapThread(ThumbnailCacheManagerImpl thumbnailCacheManagerImpl) {
            super();
            manager = thumbnailCacheManagerImpl;
        }

        /**
         * Pops keys newest first, maps each to its cache key and asks the bitmap cache to handle
         * it, then waits until queueSwaps, clearSwaps or shutdown notifies. Any exception is
         * logged and the loop goes on, and it exits once stopped is set.
         */
        @Override
        public void run()
        {
            while (manager.stopped == false)
            {
                try
                {
                    while (manager.pendingSwaps.size() > 0)
                    {
                        String key = manager.pendingSwaps.pop();
                        manager.bitmapCache.cacheRecycledBitmap(contentMapper.mapKey(key));
                    }
                    synchronized (manager.pendingSwaps)
                    {
                        try
                        {
                            manager.pendingSwaps.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            // continue looping
                        }
                    }
                }
                catch (Exception ex)
                {
                    manager.log.warning(LOG_TAG, "run.exc: %s", ex.getMessage());
                }
            }
        }
    }

    /**
     * -1 tells callers swapping is off; otherwise the number of keys still queued.
     */
    @Override
    public final int getRemainingCount()
    {
        return swapThread == null ? -1 : pendingSwaps.size();
    }

    /**
     * Disabling records the current time so queued tasks stamped at or before it are dropped when
     * a worker reaches them; enabling sets 0 and every task runs.
     */
    @Override
    public final void setLoadingEnabled(boolean enabled)
    {
        loadingDisabledAt = enabled ? 0 : System.currentTimeMillis();
    }

    /**
     * Cancels tracked tasks without interrupting ones already running, so those still finish and
     * call their listeners.
     */
    @Override
    public final void cancelPendingRequests()
    {
        for (RequestParams r : pendingRequests)
        {
            if (r != null && r.future != null)
            {
                r.future.cancel(false);
            }
        }
        pendingRequests.clear();
    }

    /**
     * Hands a spare bitmap to the cache's pool, grouped by the width w.
     */
    @Override
    public final void putBitmap(int w, Bitmap bitmap)
    {
        bitmapCache.putPooledBitmap(w, bitmap);
    }

    /**
     * Takes a pooled bitmap for width w from the cache, or whatever the cache returns when it has
     * none.
     */
    @Override
    public final Bitmap getBitmap(int w)
    {
        return bitmapCache.getPooledBitmap(w);
    }

    /**
     * Only marks the cache's bitmap pool for clearing; the clearing itself happens inside the
     * cache.
     */
    @Override
    public final void clearBitmaps()
    {
        bitmapCache.markClearPending();
    }
}
