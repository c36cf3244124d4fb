/*
 * Fills one ImageView with a thumbnail for a file: it asks the thumbnail cache manager for a cloud
 * image and falls back to a media-type icon. fillImageOrUrl stores the file details in fields,
 * builds a cloud load request and sets any drawable returned at once; otherwise it sets the
 * placeholder. The shared listener later posts a drawable loaded in the background to the UI
 * thread. setPlaceholderImage reads the stored file name and media type, so fillImageOrUrl must
 * set them first.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

import javax.inject.Inject;

public class ThumbnailHelper
{
    private String contentToken;
    private String thumbnailUrl;
    private String fileName;
    private String mediaType;
    
    private int width;
    private int height;
    
    /**
     * Holds the value that cachingConfig returns for the list icon dimension; it is passed twice
     * into each cloud request.
     */
    private int placeholderResId;
    
    final ImageView imageView;
    final Log log;
    final Activity activity;
    
    private final ThumbnailCacheManagerProvider cacheManagerProvider;
    
    /**
     * One listener serves every request made by this helper and always writes to the imageView
     * given at construction.
     */
    private ThumbnailCacheManager.OnLoadResponseListener loadResponseListener = new ThumbnailCacheManager.OnLoadResponseListener() {

        @Override
        public void onValueLoaded(ThumbnailCacheManager.LoadRequest request, String value) {

        }

        @Override
        public void onLoaded(ThumbnailCacheManager.LoadRequest request, final Drawable d) {
            // A load may finish off the UI thread, so the drawable is posted with runOnUiThread. A
            // null drawable or a null activity leaves the view as it is.
            if (d != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(d);
                    }
                });
            }

        }

        @Override
        public void onError(ThumbnailCacheManager.LoadRequest request, Throwable t) {
            // Only value lookups are logged, with their key suffix; other errors are ignored and
            // the placeholder stays.
            if (request instanceof ThumbnailCacheManagerImpl.ValueLoadRequest) {
                log.warning("ThumbnailHelper", "can't find value for contentToken: %s", ((ThumbnailCacheManagerImpl.ValueLoadRequest) request).getKeySuffix());
            }
        }

        // Returns the drawable unchanged, so no decoration is applied.
        @Override
        public Drawable decorate(Drawable d, ThumbnailCacheManager.LoadRequest request) {
            return d;
        }
    };

    @Inject
    public ThumbnailHelper (Log log, ThumbnailCacheManagerProvider cacheManagerProvider, ThumbnailCachingConfig cachingConfig, Activity activity, ImageView imageView) {
        this.log = log;
        this.cacheManagerProvider = cacheManagerProvider;
        this.activity = activity;
        this.imageView = imageView;
        placeholderResId = cachingConfig.getMinDimension(this.activity.getApplicationContext(), R.dimen.list_items_icon_width_height);
    }
    
    public final void fillImageOrUrl(String contentToken, String thumbnailUrl, String fileName, String mediaType, int width, int height)
    {
        Drawable d = null;
        this.contentToken = contentToken;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.width = width;
        this.height = height;
        
        log.debug("ThumbnailHelper", "fillImageOrUrl()");
        try
        {
            // A cloud request is made only when both the token and the URL are present; otherwise
            // d stays null and the placeholder is used.
            if (this.contentToken != null &&
                this.thumbnailUrl != null)
            {
                ThumbnailCacheManagerImpl.CloudLoadRequest cloudRequest = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
                cloudRequest.initialize(this.contentToken, this.thumbnailUrl, null, placeholderResId, placeholderResId, 
                        loadResponseListener, "media_downloader");
                cloudRequest.setSourceSize(this.width, this.height);

                // A non-null result is shown at once. A null one puts the placeholder in now, and
                // onLoaded can replace it if a drawable arrives.
                d = cacheManagerProvider.getThumbnailCacheManager().loadImage(cloudRequest);
            }
            
            if (d != null)
            {
                this.imageView.setImageDrawable(d);
            }
            else
            {
                /* Set placeholder image */
                setPlaceholderImage();
            }
        } 
        catch (Exception e)
        {
            /* Set placeholder image */
            log.debug("ThumbnailHelper", "fillImageOrUrl(), e: %s", e);
            // Any exception while building or running the request also falls back to the
            // placeholder.
            setPlaceholderImage();
        }
    }
    
    /**
     * Picks a default icon by media type, passing the file name to SyncDrive.getFileIconResId. Any
     * type other than the four listed, including null, leaves the view unchanged.
     */
    private void setPlaceholderImage()
    {
        if ("SONG".equals(mediaType))
        {
            this.imageView.setImageResource(SyncDrive.getFileIconResId(this.fileName,
                    R.drawable.music_default_picture));
        }
        else if ("PICTURE".equals(mediaType))
        {
            this.imageView.setImageResource(SyncDrive.getFileIconResId(this.fileName,
                    R.drawable.gallery_default_picture));
        }
        else if ("DOCUMENT".equals(mediaType))
        {
            this.imageView.setImageResource(SyncDrive.getFileIconResId(this.fileName,
                    R.drawable.generic_default_picture));
        }
        else if ("MOVIE".equals(mediaType))
        {
            this.imageView.setImageResource(SyncDrive.getFileIconResId(this.fileName,
                    R.drawable.video_default_picture));
        }
    }
}
