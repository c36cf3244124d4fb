/*
 * Background task that fetches a share token for a share uid while the fragment's loading dialog
 * is shown, then acts on it. onPreExecute shows the dialog, doInBackground requests the token, and
 * onPostExecute hands it to onSharedToken, which subclasses override to add a step after this one.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.Toast;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class CursorDataViewFragment$GetSharedToken extends AsyncTask
{
  final CursorDataViewFragment fragment;
  String shareUid;
  ShareResourceDescriptionItem resourceItem;
  String source;

  public CursorDataViewFragment$GetSharedToken(CursorDataViewFragment paramCursorDataViewFragment, Log paramLog, String shareUid, ShareResourceDescriptionItem paramShareResourceDescriptionItem, String source)
  {
    super(paramLog);
    this.fragment = paramCursorDataViewFragment;
    this.shareUid = shareUid;
    this.resourceItem = paramShareResourceDescriptionItem;
    this.source = source;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    this.fragment.mDialogFactory.showDialog(this.fragment.getActivity(), this.fragment.loadingDialog);
  }

  @Override
  protected Object doInBackground(Object[] paramArrayOfObject)
  {
    return requestToken();
  }

  private String requestToken()
  {
    // The token stays null in two cases: the first request fails with a code other than 401, or
    // the retry fails too. That null then reaches onSharedToken.
    String token = null;
    try
    {
      // The first attempt passes false; only the retry after a 401 passes true.
      token = this.fragment.mShareStateManager.getShareToken(this.shareUid, false);
    }
    catch (ModelException localModelException)
    {
      // retry once on an authorization failure
      if (localModelException.getCode().equals("401"))
      {
        try
        {
          token = this.fragment.mShareStateManager.getShareToken(this.shareUid, true);
        }
        catch (ModelException localModelException1)
        {
        }
      }
    }
    return token;
  }

  @Override
  protected void onPostExecute(Object result)
  {
    onSharedToken((String)result);
  }

  protected void onSharedToken(String token)
  {
    // In neither non-null case does this method close the loading dialog. With the
    // contact_group_download source, nothing at all happens here for a non-null token.
    super.onPostExecute(token);
    // The contact-group source skips the fragment call; a null token closes the loading dialog and
    // tells the user.
    if ((token != null) && (!this.source.equals("contact_group_download")))
      CursorDataViewFragment.access$4800(this.fragment, this.source, this.shareUid, this.resourceItem, token);
    else if (token == null)
    {
      this.mLog.debug("CursorDataViewFragment", "Shared Token is null");
      this.fragment.mDialogFactory.dismissDialog(this.fragment.getActivity(), this.fragment.loadingDialog);
      this.fragment.mToastFactory.makeToastFromResId(R.string.shared_item_open_failed_toast, Toast.LENGTH_LONG).show();
    }
  }
}
