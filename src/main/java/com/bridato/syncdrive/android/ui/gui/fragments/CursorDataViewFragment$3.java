package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Token task that starts a download once a share token arrives, keeping the refresh and notify
 * flags for that call.
 */
class CursorDataViewFragment$3 extends CursorDataViewFragment$GetSharedToken
{
  final CursorDataViewFragment fragment2;
  final boolean refresh;
  final boolean notify;

  CursorDataViewFragment$3(CursorDataViewFragment paramCursorDataViewFragment, Log paramLog, String paramString1, ShareResourceDescriptionItem paramShareResourceDescriptionItem, String paramString2, boolean paramBoolean1, boolean paramBoolean2)
  {
    // No resource item is passed, so the parent callback only sees the share uid and source.
    super(paramCursorDataViewFragment, paramLog, paramString1, null, paramString2);
    this.fragment2 = paramCursorDataViewFragment;
    this.refresh = paramBoolean1;
    this.notify = paramBoolean2;
  }

  @Override
  protected void onPostExecute(Object paramObject)
  {
    onSharedToken((String)paramObject);
  }

  @Override
  protected final void onSharedToken(String paramString)
  {
    // The parent callback runs first; the download call below then runs even when the token is
    // null.
    super.onSharedToken(paramString);
    this.fragment2.nabDownloadCall(this.refresh, this.notify, paramString, this.shareUid);
  }
}
