/*
 * Runnable, started on its own thread after a share is removed, that deletes every contacts row
 * and every groups row whose share_uid equals the item's content token. Running both deletes this
 * way keeps them off the thread that handled the result.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.torsavio.android.sync.provider.ContactsCloud;

class CursorDataViewFragment$7$2 implements Runnable
{
  final CursorDataViewFragment$7 resultHandler;

  CursorDataViewFragment$7$2(CursorDataViewFragment$7 param7)
  {
    this.resultHandler = param7;
  }

  @Override
  public void run()
  {
    this.resultHandler.fragment.getActivity().getContentResolver()
        .delete(ContactsCloud.Contacts.CONTENT_URI, "share_uid = ? ", new String[] { this.resultHandler.item.getContentToken() });
    this.resultHandler.fragment.getActivity().getContentResolver()
        .delete(ContactsCloud.Groups.CONTENT_URI, "share_uid = ? ", new String[] { this.resultHandler.item.getContentToken() });
  }
}
