/*
 * Callback that receives the selection metadata for the share, stores it on the fragment, updates
 * the eleven per-type count rows from it, and then refreshes the done button.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler$SelectionMetaData;

class ShareMetaDataFragment$6 extends AbstractListGuiCallback {
    final ShareMetaDataFragment fragment;

    ShareMetaDataFragment$6(ShareMetaDataFragment fragment, Log log) {
        super(log);
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object result) {
        // The result must be a SelectionMetaData; any other type throws a ClassCastException here.
        SelectionHandler$SelectionMetaData data = (SelectionHandler$SelectionMetaData) result;
        fragment.selection = data;
        fragment.updateCountRows(data.pictureCount, data.albumCount,
                data.videoCount, data.galleryCount, data.songCount,
                data.playlistCount, data.documentCount, data.folderCount,
                data.contactCount, data.groupCount, data.notSupportedCount);
        fragment.updateDoneButton();
    }
}
