/*
 * Wraps the non-sync RemoteFolderManager so that folder reads come from the vault cache when it is
 * enabled, while deletes always reach the wrapped manager. The cache flag is read on each call.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;

import javax.inject.Inject;
import javax.inject.Named;

public class RemoteFolderManagerSyncImpl implements RemoteFolderManager {

	/**
	 * The fallback for reads and the only target for deletes.
	 */
	private final RemoteFolderManager remoteFolderManager;
	private final VaultCache vaultCache;
	private final ApiConfigManager apiConfigManager;

	@Inject
	public RemoteFolderManagerSyncImpl(@Named("non-sync") final RemoteFolderManager remoteFolderManager, final VaultCache vaultCache, final ApiConfigManager apiConfigManager) {
		this.remoteFolderManager = remoteFolderManager;
		this.vaultCache = vaultCache;
		this.apiConfigManager = apiConfigManager;
	}

	@Override
	public final FolderNode getFolderNode(final ItemRepositoryQuery repositoryQueryParameters, final FolderDetailQueryParameters queryParameters) throws ModelException {
		// Share items skip the cache even when it is enabled, as in the file lookup. The cache and
		// the remote manager receive the same two parameter objects.
		return apiConfigManager.isVaultCacheEnabled() && !queryParameters.isShareItem() ? vaultCache.getFolder(repositoryQueryParameters, queryParameters) : remoteFolderManager
				.getFolderNode(repositoryQueryParameters, queryParameters);
	}

	@Override
	public final void deleteFolder(final ItemRepositoryQuery repositoryQueryParameters, final DeleteQueryParameters queryParameters) throws ModelException {
		// The vault cache is neither consulted nor updated by this method.
		remoteFolderManager.deleteFolder(repositoryQueryParameters, queryParameters);
	}
}
