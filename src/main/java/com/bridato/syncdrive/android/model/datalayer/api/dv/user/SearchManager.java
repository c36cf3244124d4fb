/*
 * Declares the DV search calls: item searches over a repository with folder-detail filters, a
 * summary search with search parameters, and a folder search that takes filters without a
 * repository query. Each call reports failures as a ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;

/**
 * Searches and summaries of the user's DV repository.
 */
public interface SearchManager {

    SearchResult search(ItemRepositoryQuery repositoryQuery, FolderDetailQueryParameters filters) throws ModelException;

    SummaryResultHolder searchSummary(ItemRepositoryQuery repositoryQuery, SearchQueryParameters filters) throws ModelException;

    /**
     * The only search without an ItemRepositoryQuery, so any scoping has to come from the filters.
     */
    SearchResult searchFolder(FolderDetailQueryParameters filters) throws ModelException;

    SearchResult searchDocuments(ItemRepositoryQuery repositoryQuery, FolderDetailQueryParameters filters) throws ModelException;
}
