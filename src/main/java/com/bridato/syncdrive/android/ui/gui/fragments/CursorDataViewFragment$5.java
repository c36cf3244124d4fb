/*
 * Listener for an item's option dialog that routes the chosen index to a download, a content share
 * or saving the sharer as a contact. A check through access$5100 comes first; when it passes, the
 * raw selection goes to access$4100 instead. Otherwise index 0 downloads a share, 1 shares the
 * item, and 2 sends the sharer's details to the sync service handler.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.torsavio.android.share.CsContact;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

import java.util.HashMap;
import java.util.Map;

class CursorDataViewFragment$5 implements SelectionDialog$OnItemSelectionListener
{
  final CursorDataViewFragment fragment;
  final AbstractCursorDescriptionItem item;
  final Activity activity;

  CursorDataViewFragment$5(CursorDataViewFragment paramCursorDataViewFragment, AbstractCursorDescriptionItem paramAbstractCursorDescriptionItem, Activity paramActivity)
  {
    this.fragment = paramCursorDataViewFragment;
    this.item = paramAbstractCursorDescriptionItem;
    this.activity = paramActivity;
  }

  @Override
  public final void onItemSelected(int selection)
  {
    // When access$5100 returns true, the index branches below are skipped entirely, and
    // access$4100 receives the item, the selection and the activity.
    if (CursorDataViewFragment.access$5100(this.fragment, this.item))
    {
      CursorDataViewFragment.access$4100(this.fragment, this.item, selection, this.activity);
    }
    else if (selection == 0)
    {
      if (this.item instanceof ShareDescriptionItem)
      {
        ShareDescriptionItem localShareDescriptionItem = (ShareDescriptionItem) this.item;
        // With exactly one resource, the share is handled through the sample of its first summary
        // group. A count of zero matches neither branch, so nothing happens, and index 0 on an
        // item that is not a ShareDescriptionItem also does nothing.
        if (localShareDescriptionItem.getTotalResourceCount() == 1)
        {
          ShareResourceDescriptionItem localShareResourceDescriptionItem = ((ResourceSummaryGroup)localShareDescriptionItem.getResourceSummaryGroups().get(0)).getSample();
          // A single resource that is neither a folder nor a playlist (type compared ignoring
          // case) goes to access$4300. Folders and playlists are downloaded as a whole share.
          if ((!CsDtoBuilder.isFolderResource(localShareResourceDescriptionItem)) && (!"playlist".equalsIgnoreCase(localShareResourceDescriptionItem.getType())))
            CursorDataViewFragment.access$4300(this.fragment, localShareDescriptionItem, localShareResourceDescriptionItem);
          else
            this.fragment.mDownloadHelper.downloadShare(localShareDescriptionItem, false);
        }
        else if (localShareDescriptionItem.getTotalResourceCount() > 1)
        {
          // For several resources, access$4200 runs before the whole share is downloaded.
          CursorDataViewFragment.access$4200(this.fragment, localShareDescriptionItem);
          this.fragment.mDownloadHelper.downloadShare(localShareDescriptionItem, false);
        }
      }
    }
    else if (selection == 1)
    {
      this.fragment.shareContent(this.activity, this.item);
    }
    else if ((selection == 2) && ((this.item instanceof ShareDescriptionItem)))
    {
      User sharer = ((ShareDescriptionItem) this.item).getSharer();
      // With no sharer, no contact is built, the sync listener is not told anything and no service
      // call is made.
      if (sharer != null)
      {
        CsContact localCsContact = new CsContact();
        localCsContact.setFirstName(sharer.getFirstName());
        localCsContact.setLastName(sharer.getLastName());
        localCsContact.setPhoneNumber(sharer.getPhoneNumber());
        localCsContact.setEmail(sharer.getEmail());
        Map<String, Object> localHashMap = new HashMap<>();
        localHashMap.put("content-type", "SHARER");
        localHashMap.put("SHARER_CONTACT", localCsContact);
        // The sync listener hears that a sync started before the call. The map carries the SHARER
        // content type and a contact copied from the sharer's first and last name, phone number
        // and email.
        this.fragment.mSynclistener.onSyncStarted();
        this.fragment.nabSyncServiceHandler.makeServiceCall(NabActions.DOWNLOAD_SHARED_CONTACTS, localHashMap);
      }
    }
  }

  @Override
  public final void onCancelled()
  {
  }
}
