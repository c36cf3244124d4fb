/*
 * Declares three ways to build an AddCollectionToPlayNowTask: from a collection item, whose query
 * the task builds itself, or from a ready ListQueryDto with or without a replaceSort flag.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface AddCollectionToPlayNowTaskFactory {
    /**
     * The collection item supplies the name, type and, for playlists, the group UID from which the
     * task builds its query.
     */
    AddCollectionToPlayNowTask createTask(PagingActivity activity,
                                                 SongGroupsDescriptionItem collectionItem,
                                                 boolean playNow);
    AddCollectionToPlayNowTask createTask(PagingActivity activity, ListQueryDto listQuery, boolean playNow);
      AddCollectionToPlayNowTask createTask(PagingActivity activity,
                                                 ListQueryDto listQuery,
                                                 boolean playNow,
                                                 boolean replaceSort);
}
