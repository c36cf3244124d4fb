/*
 * Looks up one repository item by query or lists all of them, with refresh to reload.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;

import java.util.ArrayList;

public interface RepositoryManager {

    RepositoryItem getRepositoryItem(ItemRepositoryQuery repositoryQuery) throws ModelException;

    /**
     * Returns the concrete ArrayList type.
     */
    ArrayList<RepositoryItem> getRepositoryItems() throws ModelException;

    void refresh() throws ModelException;
}
