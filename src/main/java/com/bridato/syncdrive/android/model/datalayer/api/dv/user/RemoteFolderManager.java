/*
 * Offers folder lookup and deletion against a repository query. Each call may fail with
 * ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;

public interface RemoteFolderManager {

    public FolderNode getFolderNode(ItemRepositoryQuery repository, FolderDetailQueryParameters fileQuery) throws ModelException;

    /**
     * Takes a path query together with delete parameters, in the same way as deleteFiles for
     * files.
     */
    public void deleteFolder(ItemRepositoryQuery folderPathQuery, DeleteQueryParameters folderParams) throws ModelException;

}
