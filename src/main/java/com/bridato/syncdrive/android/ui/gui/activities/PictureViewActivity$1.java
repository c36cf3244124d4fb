/*
 * Applies the results of the picture viewer's thumbnail-cache requests to the activity's shared
 * state. onLoaded puts a decoded bitmap into the image view of the current flipper slot, but only
 * if the activity accepts the key and the shown item still has that uid. onValueLoaded records a
 * resolved local path in localPaths and schedules localPathLoadedRunnable while the request still
 * matches the current position or item. onError on a value request, depending on offline mode,
 * calls access$3800 to fetch again, shows a network warning or only logs, then schedules a failure
 * runnable. All view changes are posted with runOnUiThread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView;

import java.io.File;

class PictureViewActivity$1 implements ThumbnailCacheManager.OnLoadResponseListener
{
  final PictureViewActivity activity;

  PictureViewActivity$1(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public final void onLoaded(ThumbnailCacheManager.LoadRequest paramLoadRequest, Drawable paramDrawable)
  {
    // A null drawable, or a bitmap drawable without a bitmap, is dropped with no update at all.
    if ((paramDrawable != null) && (((BitmapDrawable)paramDrawable).getBitmap() != null))
    {
      // When the activity answers false for this key, the log below records that the full picture
      // arrived before this thumbnail, so the thumbnail is not drawn over it.
      if (!PictureViewActivity.access$4300(this.activity, paramLoadRequest.getKey().toString()))
      {
        this.activity.mLog.debug("gui.activities.PictureViewActivity", "original picture gets loaded before thumbnail, ignore!");
      }
      else
      {
        DescriptionItem localDescriptionItem = this.activity.getDescriptionItemFromContainer();
        // The user may have moved on while the load ran; the bitmap is applied only if the shown
        // item is a picture whose uid equals the request key.
        if ((localDescriptionItem instanceof PictureDescriptionItem) && TextUtils.equals(localDescriptionItem.getItemUid(), paramLoadRequest.getKey()))
        {
          ZoomableImageView localZoomableImageView = this.activity.imageViews[this.activity.flipperIndex];
          ProgressBar localProgressBar = this.activity.progressBars[this.activity.flipperIndex];
          PictureDescriptionItem localPictureDescriptionItem = (PictureDescriptionItem)localDescriptionItem;
          // The progress bar of this slot is hidden when setBitmapToViewSized returns true or
          // forceHideProgressBar is set; otherwise the spinner stays.
          if (this.activity.setBitmapToViewSized(localZoomableImageView, ((BitmapDrawable)paramDrawable).getBitmap(), localPictureDescriptionItem.getWidth(), localPictureDescriptionItem.getHeight(), false) || this.activity.forceHideProgressBar)
          {
            this.activity.runOnUiThread(new PictureViewActivity$1$1(this, localProgressBar));
          }
        }
      }
    }
  }

  @Override
  public final void onError(ThumbnailCacheManager.LoadRequest paramLoadRequest, Throwable paramThrowable)
  {
    // Only value requests are handled; an error from any other request kind changes nothing.
    if ((paramLoadRequest instanceof ThumbnailCacheManagerImpl.ValueLoadRequest))
    {
      this.activity.mLog.debug("gui.activities.PictureViewActivity", "can't find value for itemUid: %s", ((ThumbnailCacheManagerImpl.ValueLoadRequest)paramLoadRequest).getKeySuffix());
      Object requestTag = paramLoadRequest.getTag();
      // A request tagged with ImageRequestTag carries the item and position needed to call
      // access$3800 again while online; offline, a non-quiet mode shows the network warning and a
      // quiet one only logs.
      if ((requestTag instanceof PictureViewActivity$ImageRequestTag))
      {
        if (!this.activity.mOfflineModeManager.isAppInOfflineMode())
        {
          PictureViewActivity.access$3800(this.activity, ((PictureViewActivity$ImageRequestTag)requestTag).item, ((PictureViewActivity$ImageRequestTag)requestTag).position);
        }
        else if (!this.activity.mOfflineModeManager.isQuietOfflineMode())
        {
          this.activity.mLog.debug("gui.activities.PictureViewActivity", "not quiet mode, display warning");
          this.activity.triggerNetworkErrorWarningActivity();
        }
        else
        {
          this.activity.mLog.debug("gui.activities.PictureViewActivity", "Offline mode, ignore silently");
        }
        // Whichever branch ran above, the value failure is then reported on the UI thread.
        this.activity.runOnUiThread(this.activity.valueLoadFailedRunnable);
      }
      else
      {
        // Untagged value requests are reported as image failures instead.
        this.activity.runOnUiThread(this.activity.imageLoadFailedRunnable);
      }
    }
  }

  /**
   * No decoration: the drawable is returned unchanged.
   */
  @Override
  public final Drawable decorate(Drawable paramDrawable, ThumbnailCacheManager.LoadRequest paramLoadRequest)
  {
    return paramDrawable;
  }

  @Override
  public final void onValueLoaded(ThumbnailCacheManager.LoadRequest paramLoadRequest, String localPath)
  {
    // A null path is only logged as a warning; nothing is stored and no runnable is posted.
    if (localPath != null)
    {
      this.activity.mLog.debug("gui.activities.PictureViewActivity", "onLoadResponse, key: %s, value: %s", String.valueOf(paramLoadRequest.getKey()), localPath);
      // Every value response is expected to come from a ValueLoadRequest, whose key suffix serves
      // as the item uid.
      ThumbnailCacheManagerImpl.ValueLoadRequest localValueLoadRequest = (ThumbnailCacheManagerImpl.ValueLoadRequest)paramLoadRequest;
      String itemUid = localValueLoadRequest.getKeySuffix();
      // access$4200 runs only when the file exists on disk, yet the path is recorded in localPaths
      // either way.
      if (new File(localPath).exists())
      {
        PictureViewActivity.access$4200(this.activity, itemUid, localPath);
      }
      else
      {
        this.activity.mLog.debug("gui.activities.PictureViewActivity", "onLoadResponse, key: %s, value: %s is not valid path", itemUid, localPath);
      }
      this.activity.localPaths.put(itemUid, localPath);
      Object requestTag = localValueLoadRequest.getTag();
      // The runnable is posted when the tag's position equals currentPosition. Failing that, it
      // still runs if the item now in the container has the same uid, which covers untagged
      // requests and stale positions. Otherwise the item change is only logged.
      if ((requestTag instanceof PictureViewActivity$ImageRequestTag) && (((PictureViewActivity$ImageRequestTag)requestTag).position == this.activity.currentPosition))
      {
        this.activity.runOnUiThread(this.activity.localPathLoadedRunnable);
      }
      else
      {
        DescriptionItem localDescriptionItem = this.activity.getDescriptionItemFromContainer();
        if (localDescriptionItem != null)
        {
          if (TextUtils.equals(localDescriptionItem.getItemUid(), itemUid))
          {
            this.activity.runOnUiThread(this.activity.localPathLoadedRunnable);
          }
          else
          {
            this.activity.mLog.debug("gui.activities.PictureViewActivity", "item changed, key: %s, current: %s", itemUid, localDescriptionItem.getItemUid());
          }
        }
      }
    }
    else
    {
      this.activity.mLog.warning("gui.activities.PictureViewActivity", "something went wrong!");
    }
  }
}
