package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Fetches a share token in the background behind the loading dialog, then passes it to the
 * fragment for the given source.
 */
class CursorDataViewFragment$GetSharedToken extends AsyncTask
{
  final CursorDataViewFragment fragment;
  String shareUid;
  ShareResourceDescriptionItem resourceItem;
  String source;

  public CursorDataViewFragment$GetSharedToken(CursorDataViewFragment paramCursorDataViewFragment, Log paramLog, String paramString1, ShareResourceDescriptionItem paramShareResourceDescriptionItem, String paramString2)
  {
    super(paramLog);
    this.fragment = paramCursorDataViewFragment;
    this.shareUid = paramString1;
    this.resourceItem = paramShareResourceDescriptionItem;
    this.source = paramString2;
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
    String str = null;
    try
    {
      // The first attempt passes false; only after a 401 is it retried once with true.
      str = this.fragment.mShareStateManager.getShareToken(this.shareUid, false);
    }
    catch (ModelException localModelException)
    {
      // retry once on an authorization failure
      if (localModelException.getCode().equals("401"))
      {
        try
        {
          str = this.fragment.mShareStateManager.getShareToken(this.shareUid, true);
        }
        catch (ModelException localModelException1)
        {
        }
      }
    }
    return str;
  }

  @Override
  protected void onPostExecute(Object paramObject)
  {
    onSharedToken((String)paramObject);
  }

  protected void onSharedToken(String paramString)
  {
    super.onPostExecute(paramString);
    // Null tokens and the contact-group source both skip the fragment call and only log.
    if ((paramString != null) && (!this.source.equals("contact_group_download")))
      CursorDataViewFragment.access$4800(this.fragment, this.source, this.shareUid, this.resourceItem, paramString);
    else
      this.mLog.debug("CursorDataViewFragment", "Shared Token is null");
  }
}
