/*
 * Token lookup task that passes the fetched token to the fragment's nabDownloadCall, together with
 * the refresh and notify flags and the share uid it was built with.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

class CursorDataViewFragment$3 extends CursorDataViewFragment$GetSharedToken
{
  final CursorDataViewFragment fragment2;
  final boolean refresh;
  final boolean notify;

  CursorDataViewFragment$3(CursorDataViewFragment paramCursorDataViewFragment, Log paramLog, String shareUid, ShareResourceDescriptionItem paramShareResourceDescriptionItem, String source, boolean refresh, boolean notify)
  {
    super(paramCursorDataViewFragment, paramLog, shareUid, null, source);
    this.fragment2 = paramCursorDataViewFragment;
    this.refresh = refresh;
    this.notify = notify;
  }

  @Override
  protected void onPostExecute(Object result)
  {
    onSharedToken((String)result);
  }

  @Override
  protected final void onSharedToken(String token)
  {
    // The parent step runs first. For a null token it closes the loading dialog and shows the
    // failure toast. nabDownloadCall is then called whatever the token is.
    super.onSharedToken(token);
    this.fragment2.nabDownloadCall(this.refresh, this.notify, token, this.shareUid);
  }
}
