/*
 * Background task that fetches the resources of each summary group of a share, hands contact and
 * group resources to the fragment one by one, and then triggers a follow-up if any were found.
 * doInBackground sets the isContact and isGroup flags while it walks the groups, and onPostExecute
 * reads those flags after the pass ends.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.List;

class CursorDataViewFragment$GetShareResourcesTask extends AsyncTask
{
  final CursorDataViewFragment fragment;
  /**
   * Both flags are set only in doInBackground and read in onPostExecute. They stay false when no
   * group yields contact or group resources.
   */
  boolean isContact = false;
  boolean isGroup = false;
  String shareUid;
  List<ResourceSummaryGroup> groups;

  public CursorDataViewFragment$GetShareResourcesTask(CursorDataViewFragment paramCursorDataViewFragment, Log paramLog, String shareUid, List groups)
  {
    super(paramLog);
    this.fragment = paramCursorDataViewFragment;
    this.shareUid = shareUid;
    this.groups = groups;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
  }

  @Override
  protected Object doInBackground(Object[] paramArrayOfObject)
  {
    for (ResourceSummaryGroup localResourceSummaryGroup : this.groups)
    {
      List<ShareResourceDescriptionItem> localList = this.fragment.mDownloadHelper.getResourcesForGroup(this.shareUid, localResourceSummaryGroup);
      // A null or empty result is skipped, so a group without resources never sets a flag.
      if ((localList != null) && (localList.size() > 0))
      {
        // The contact-group test comes first, so a group that matches both tests is handled as
        // contacts only.
        if (CsDtoBuilder.isContactGroup(localResourceSummaryGroup))
        {
          this.isContact = true;
          for (ShareResourceDescriptionItem localShareResourceDescriptionItem : localList)
          {
            CursorDataViewFragment.access$4500(this.fragment, localShareResourceDescriptionItem);
          }
        }
        else if (CsDtoBuilder.isGroupsGroup(localResourceSummaryGroup))
        {
          this.isGroup = true;
          for (ShareResourceDescriptionItem localShareResourceDescriptionItem : localList)
          {
            CursorDataViewFragment.access$5400(this.fragment, localShareResourceDescriptionItem);
          }
        }
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Object result)
  {
    super.onPostExecute((Void)result);
    this.mLog.debug("CursorDataViewFragment", "<<<<<<<<<<pickNabResourcesAndDownload >onPostExecute>>>>> isContact : %b  :: isGroup : %b :: shareUid : %s ", Boolean.valueOf(this.isContact), Boolean.valueOf(this.isGroup), this.shareUid);
    // access$4900 runs only when at least one contact or group resource was passed on. It receives
    // both flags and the share uid.
    if ((this.isContact) || (this.isGroup))
      CursorDataViewFragment.access$4900(this.fragment, this.isContact, this.isGroup, this.shareUid);
  }
}
