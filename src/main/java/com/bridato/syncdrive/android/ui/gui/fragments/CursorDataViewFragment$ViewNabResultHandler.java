/*
 * Result handler for calls made through the fragment's service handler. On success it closes the
 * loading dialog and any action mode. For a shared contact-or-group lookup it passes the returned
 * guid, plus the name for groups, to the fragment. For a sharer-contact download it shows a saved
 * toast, tells the sync listener the restore finished and clears the pending id collections. On
 * failure it clears the same collections and shows an error dialog on the UI thread.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.Toast;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;

import java.util.Map;

class CursorDataViewFragment$ViewNabResultHandler
  implements NabResultHandler
{
  ErrorDisplayer errorDisplayer;
  final CursorDataViewFragment fragment;

  private CursorDataViewFragment$ViewNabResultHandler(CursorDataViewFragment paramCursorDataViewFragment)
  {
    this.fragment = paramCursorDataViewFragment;
  }

  CursorDataViewFragment$ViewNabResultHandler(CursorDataViewFragment paramCursorDataViewFragment, byte unused)
  {
    this(paramCursorDataViewFragment);
  }

  @Override
  public void onNabCallSuccess(int callType, Map<String, Object> resultData)
  {
    this.fragment.mDialogFactory.dismissDialog(this.fragment.getActivity(), this.fragment.loadingDialog);
    if (this.fragment.actionMode != null)
      this.fragment.actionMode.finish();
    if (callType == NabActions.GET_SHARED_CONTACT_OR_GROUP)
    {
      String type = null;
      // A missing or null "type" entry leaves type null. A null type matches neither branch, so
      // nothing more happens for this call type.
      if ((resultData.containsKey("type")) && (resultData.get("type") != null))
        type = (String)resultData.get("type");
      if ((type != null) && (type.equals("contacts")))
      {
        if ((resultData.containsKey("resource_guid")) && (resultData.get("resource_guid") != null))
          CursorDataViewFragment.access$4600(this.fragment, (String)resultData.get("resource_guid"));
        // Returns for the contacts type even when no guid was supplied.
        return;
      }
      if ((type != null) && (type.equals("groups")))
        if ((resultData.containsKey("resource_guid")) && (resultData.get("resource_guid") != null))
        {
          String resourceGuid = (String)resultData.get("resource_guid");
          // The name is read without a presence check, so it is null when the key is absent.
          String resourceName = (String)resultData.get("resource_name");
          CursorDataViewFragment.access$4700(this.fragment, resourceGuid, resourceName);
        }
    }
    else
    {
      // Any other call type stops here, after the dialog and action mode have been closed.
      if (callType != NabActions.DOWNLOAD_SHARED_CONTACTS)
        return;
      this.fragment.mToastFactory.makeToastFromResId(R.string.sharer_contact_saved_toast, Toast.LENGTH_LONG).show();
      this.fragment.mSynclistener.onRestoreFinished();
      clearAdapters();
    }
  }

  @Override
  public void onNabCallFail(NabException paramNabException)
  {
    clearAdapters();
    // A new displayer is created on every failure and stored in the field that the posted runnable
    // reads.
    this.errorDisplayer = this.fragment.mErrorDisplayFactory.newErrorDisplayer(this.fragment.getActivity());
    this.fragment.getActivity().runOnUiThread(new CursorDataViewFragment$ViewNabResultHandler$1(this, paramNabException));
  }

  /**
   * Each of the four collections is checked for null, so this is safe to call before any of them
   * exists.
   */
  private void clearAdapters()
  {
    if (this.fragment.contactsGetAndDownloadIds != null)
      this.fragment.contactsGetAndDownloadIds.clear();
    if (this.fragment.contactsDirectDownloadIds != null)
      this.fragment.contactsDirectDownloadIds.clear();
    if (this.fragment.groupsGetAndDownloadMap != null)
      this.fragment.groupsGetAndDownloadMap.clear();
    if (this.fragment.groupsDirectDownloadMap != null)
      this.fragment.groupsDirectDownloadMap.clear();
  }
}
