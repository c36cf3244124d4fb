/*
 * Applies a loaded thumbnail Drawable to an ImageView on the UI thread of a weakly held Activity,
 * then notifies the subclass and returns the request to its pool. setActivity must run before
 * onLoaded, because activityRef is dereferenced unconditionally. The request tag must be a
 * WeakReference to the ImageView, and the view's own tag must still equal the request key;
 * otherwise the drawable is not set. Any RecyclingBitmapDrawable that does not end up in a view is
 * marked not retained.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.LoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.OnLoadResponseListener;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.PoolableLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.RecyclingBitmapDrawable;
import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;

import android.widget.ImageView;

public abstract class SimpleOnLoadResponseAdapter implements OnLoadResponseListener {
    /**
     * Held weakly so that pending loads do not keep a finished Activity alive.
     */
    private WeakReference<Activity> activityRef;
    final Log log;
    
    public SimpleOnLoadResponseAdapter(Log log) {
        this.log = log;
    }

    public final void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }
    
    @Override
    public final void onLoaded(final LoadRequest request, final Drawable imageDrawable) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            // The activity is gone, so no UI work is done, but the drawable is unretained and the
            // request still goes back to the pool.
            if (imageDrawable instanceof RecyclingBitmapDrawable) {
                ((RecyclingBitmapDrawable)imageDrawable).setRetained(false);
            }
            recycleRequest(request);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	boolean applied = false;
            	Object tag = request.getTag();
                // Every condition must hold for the image to be applied: a drawable, a tag that is
                // a WeakReference, and a referent that is an ImageView.
                if (imageDrawable != null && tag != null && tag instanceof WeakReference<?> && ((WeakReference<?>)tag).get() instanceof ImageView) {
                    ImageView imageView = (ImageView) ((WeakReference<?>)tag).get();
                    // Guards against reused views. If the view was rebound to key "b" while the
                    // load for "a" was in flight, the keys differ and the stale image is dropped.
                    if (imageView != null && stringsEqual(request.getKey(), (String) imageView.getTag())) {
                        if (imageDrawable instanceof RecyclingBitmapDrawable) {
                            // A drawable already recycled into the pool must not be shown.
                            if (((RecyclingBitmapDrawable)imageDrawable).isRecycled()) {
                                applied = false;
                                log.debug("SimpleOnLoadResponseAdapter", "already parked in pool, ignore.");
                            } else {
                                imageView.setImageDrawable(imageDrawable);
                                applied = true;
                            }
                        } else {
                            imageView.setImageDrawable(imageDrawable);
                            applied = true;
                        }
                    }
                }
                // Un-retains on every path where the drawable was not set, including a null or
                // mismatched view.
                if (!applied && imageDrawable instanceof RecyclingBitmapDrawable) {
                    ((RecyclingBitmapDrawable)imageDrawable).setRetained(false);
                }
                // Runs whether or not the image was applied, and before recycling, so the subclass
                // still sees a live request.
                onImageApplied(request);
                recycleRequest(request);
            }
        });
    }

   /**
    * Gives false if either key is null, even when both are. Identical references short-circuit
    * before the content comparison.
    */
   protected static boolean stringsEqual(String key1, String key2) {
        if (key1 != null && key2 != null) {
            if (key1 == key2) {
                return true;
            } else {
                return TextUtils.equals(key1, key2);
            }
        }
        return false;
    }
    
   /**
    * Only pooled requests are released and then recycled; other LoadRequest types are left alone.
    */
   static void recycleRequest(LoadRequest request) {
       if (request instanceof PoolableLoadRequest) {
            ((PoolableLoadRequest)request).release();
           ((PoolableLoadRequest)request).recycle();
       }
   }
   
    @Override
    public void onValueLoaded(LoadRequest request, String value) {
        // only images are applied here
    }

    /**
     * Final, so subclasses cannot react to load errors; it only logs.
     */
    public final void onLoadError(LoadRequest request, String errorMessage) {
        log.error("SimpleOnLoadResponseAdapter", "not implemented");
    }
    
    protected abstract void onImageApplied(LoadRequest request);

}
