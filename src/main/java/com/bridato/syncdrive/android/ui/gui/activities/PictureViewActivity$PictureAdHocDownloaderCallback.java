/*
 * Handles ad hoc download results for the picture viewer. onDownloaded stores every downloaded
 * path in localPaths. Only when the path belongs to the item now displayed does it post
 * localPathLoadedRunnable and pass the path to access$4200. onFinishedWithBundle calls access$4400
 * with null when the finished uid equals downloadingItemUid. It posts the error and image-failure
 * runnables when the finished path equals the shown picture's preview URL.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;

class PictureViewActivity$PictureAdHocDownloaderCallback extends AdHocDownloader$AdHocDownloaderCallback
{
  final PictureViewActivity activity;

  private PictureViewActivity$PictureAdHocDownloaderCallback(PictureViewActivity paramPictureViewActivity)
  {
    super();
    this.activity = paramPictureViewActivity;
  }

  /**
   * The byte argument is unused; it only gives this constructor a signature that differs from the
   * private one.
   */
  PictureViewActivity$PictureAdHocDownloaderCallback(PictureViewActivity paramPictureViewActivity, byte paramByte)
  {
    this(paramPictureViewActivity);
  }

  @Override
  public final void onDownloaded(Object paramObject, Bundle paramBundle)
  {
    // The bundle must not be null and should carry localPath and itemUid.
    String localPath = paramBundle.getString("localPath");
    String itemUid = paramBundle.getString("itemUid");
    this.activity.mLog.debug("gui.activities.PictureViewActivity", "itemUid: %s, localPath: %s", itemUid, localPath);
    this.activity.localPaths.put(itemUid, localPath);
    // An empty currentItemUid never matches, so a download that ends before any item is displayed
    // is stored but not shown.
    if ((!TextUtils.isEmpty(this.activity.currentItemUid)) && (TextUtils.equals(itemUid, this.activity.currentItemUid)))
    {
      this.activity.runOnUiThread(this.activity.localPathLoadedRunnable);
      PictureViewActivity.access$4200(this.activity, itemUid, localPath);
    }
    else
    {
      this.activity.mLog.debug("gui.activities.PictureViewActivity", "onSuccess, ignore, itemUid {disp: %s, dl: %s}", this.activity.currentItemUid, itemUid);
    }
  }

  @Override
  public final boolean onFinishedWithBundle(Bundle paramBundle)
  {
    // A null bundle skips every check.
    if (paramBundle != null)
    {
      String path = paramBundle.getString("path");
      String strItemUid = paramBundle.getString("itemUid");
      if (TextUtils.equals(this.activity.downloadingItemUid, strItemUid))
      {
        PictureViewActivity.access$4400(this.activity, null);
      }
      DescriptionItem localDescriptionItem = this.activity.getDescriptionItemFromContainer();
      if ((localDescriptionItem instanceof PictureDescriptionItem))
      {
        // The preview URL is computed for the current screen size, so a path is matched only when
        // it was requested at these dimensions.
        String strImage = ((PictureDescriptionItem)localDescriptionItem).getPreviewUrl(this.activity.mApiConfigManager, this.activity.screenWidth, this.activity.screenHeight);
        if ((strImage != null) && (TextUtils.equals(strImage, path)))
        {
          this.activity.runOnUiThread(this.activity.errorRunnable);
          this.activity.runOnUiThread(this.activity.imageLoadFailedRunnable);
        }
      }
    }
    // The answer is false in every case.
    return false;
  }

  /**
   * Pauses of the download change nothing on screen; the spinner stays until it ends.
   */
  @Override
  public final void onPauseChanged(int pauseReasons, boolean running)
  {
  }
}
