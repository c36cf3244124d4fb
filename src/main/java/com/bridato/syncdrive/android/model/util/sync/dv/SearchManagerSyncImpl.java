/*
 * Wraps the non-sync SearchManager so that each of its four search operations is answered either
 * by the vault cache or by the wrapped manager, chosen by the cache flag read on every call.
 * Unlike the file and folder wrappers, there are no share-item or repository-name checks here, so
 * the flag alone decides.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;

import javax.inject.Inject;
import javax.inject.Named;

public class SearchManagerSyncImpl implements SearchManager {

	/**
	 * Answers every search while the cache is disabled.
	 */
	private final SearchManager searchManager;
	private final VaultCache vaultCache;
	private final ApiConfigManager apiConfigManager;

	@Inject
	public SearchManagerSyncImpl(@Named("non-sync") final SearchManager searchManager, final VaultCache vaultCache, final ApiConfigManager apiConfigManager) {
		this.searchManager = searchManager;
		this.vaultCache = vaultCache;
		this.apiConfigManager = apiConfigManager;
	}

	@Override
	public final SearchResult search(final ItemRepositoryQuery repositoryQueryParameters, final FolderDetailQueryParameters parameters) throws ModelException {
		// Goes to the cache's search method with the same repository query and folder parameters.
		return apiConfigManager.isVaultCacheEnabled() ? vaultCache.search(repositoryQueryParameters, parameters) : searchManager.search(repositoryQueryParameters, parameters);
	}

	@Override
	public final SummaryResultHolder searchSummary(final ItemRepositoryQuery repositoryQueryParameters, final SearchQueryParameters parameters) throws ModelException {
		// The summary variant goes to the cache's summarize method, which gets the
		// SearchQueryParameters unchanged.
		return apiConfigManager.isVaultCacheEnabled() ? vaultCache.summarize(repositoryQueryParameters, parameters) : searchManager.searchSummary(repositoryQueryParameters, parameters);
	}

	@Override
	public final SearchResult searchFolder(final FolderDetailQueryParameters parameters) throws ModelException {
		// Folder search has no repository query, so the cache call gets only the folder
		// parameters.
		return apiConfigManager.isVaultCacheEnabled() ? vaultCache.searchFolder(parameters) : searchManager.searchFolder(parameters);
	}

	@Override
	public final SearchResult searchDocuments(final ItemRepositoryQuery repositoryQueryParameters, final FolderDetailQueryParameters parameters) throws ModelException {
		// Document search passes both arguments through to whichever side the flag selects.
		return apiConfigManager.isVaultCacheEnabled() ? vaultCache.searchDocuments(repositoryQueryParameters, parameters) : searchManager.searchDocuments(
				repositoryQueryParameters, parameters);
	}
}
