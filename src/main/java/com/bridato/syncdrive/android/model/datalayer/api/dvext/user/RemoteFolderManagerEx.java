/*
 * Contract with one method that returns a FolderNode for a repository query and folder detail
 * parameters, reporting failure as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;

/**
 * Reads a folder with its content through the DV ext service.
 */
public interface RemoteFolderManagerEx {

    FolderNode getFolderNodeEx(ItemRepositoryQuery itemQuery, FolderDetailQueryParameters param) throws ModelException;
}
