/*
 * Result handler for a share state request that updates one share item in a paging adapter, and
 * the item's fragment, once the request returns. The item, adapter and fragment are held through
 * weak references, so they may be collected while the request runs. The update is skipped when any
 * of them is gone. The state manager's update service starts on every result, and errors are
 * ignored.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.share.ShareStateManager;

import java.lang.ref.WeakReference;

class CursorDataViewFragment$ViewShareResultHandler
  implements ShareResultHandler
{
  private final ShareStateManager stateManager;
  private final WeakReference<ShareDescriptionItem> itemRef;
  private final WeakReference<PagingAdapter<ShareDescriptionItem>> adapterRef;
  private final WeakReference<CursorDataViewFragment<?>> fragmentRef;
  private final boolean viewed;
  private final boolean updateLastModified;

  public CursorDataViewFragment$ViewShareResultHandler(ShareStateManager paramShareStateManager, ShareDescriptionItem paramShareDescriptionItem, PagingAdapter<ShareDescriptionItem> paramPagingAdapter, CursorDataViewFragment<?> paramCursorDataViewFragment, boolean viewed, boolean updateLastModified)
  {
    this.stateManager = paramShareStateManager;
    this.itemRef = new WeakReference<>(paramShareDescriptionItem);
    this.adapterRef = new WeakReference<>(paramPagingAdapter);
    this.fragmentRef = new WeakReference<>(paramCursorDataViewFragment);
    this.viewed = viewed;
    this.updateLastModified = updateLastModified;
  }

  @Override
  public final void onRequestStarted()
  {
  }

  @Override
  public final void onResult(ShareRequestResult paramShareRequestResult)
  {
    ShareDescriptionItem localShareDescriptionItem = this.itemRef.get();
    PagingAdapter<ShareDescriptionItem> localPagingAdapter = this.adapterRef.get();
    CursorDataViewFragment localCursorDataViewFragment = this.fragmentRef.get();
    if ((localShareDescriptionItem != null) && (localPagingAdapter != null) && (localCursorDataViewFragment != null))
    {
      // With updateLastModified set, the fragment's refreshItem runs only if the adapter still
      // holds the item, and the item's viewed flag is left alone. Without it, the item's
      // viewed-since-last-modified flag is set to viewed. Either way the adapter reloads and
      // access$4400 follows.
      if (this.updateLastModified)
      {
        if (localPagingAdapter.indexOf(localShareDescriptionItem) != -1)
          localCursorDataViewFragment.refreshItem();
      }
      else
        localShareDescriptionItem.setViewedSinceShareLastModified(this.viewed);
      localPagingAdapter.reload();
      CursorDataViewFragment.access$4400(localCursorDataViewFragment, localShareDescriptionItem, this.viewed);
    }
    // This runs even when the weak references were cleared, because the state manager is held
    // strongly.
    this.stateManager.startUpdateService();
  }

  @Override
  public final void onError(ModelException paramModelException)
  {
  }
}
