/*
 * Wraps the non-sync RemoteFolderManagerEx so that its single folder lookup is served from the
 * vault cache whenever the cache flag is on.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;

import javax.inject.Inject;
import javax.inject.Named;

public class RemoteFolderManagerExSyncImpl implements RemoteFolderManagerEx {

	/**
	 * Assigned once in the constructor, and used as the fallback when the cache is off.
	 */
	private RemoteFolderManagerEx remoteFolderManagerEx;
	private final VaultCache vaultCache;
	private final ApiConfigManager apiConfigManager;

	@Inject
	public RemoteFolderManagerExSyncImpl(@Named("non-sync") final RemoteFolderManagerEx remoteFolderManagerEx, final VaultCache vaultCache, final ApiConfigManager apiConfigManager) {
		this.remoteFolderManagerEx = remoteFolderManagerEx;
		this.vaultCache = vaultCache;
		this.apiConfigManager = apiConfigManager;
	}

	@Override
	public final FolderNode getFolderNodeEx(final ItemRepositoryQuery repositoryQueryParameters, final FolderDetailQueryParameters queryParameters) throws ModelException {
		// Unlike the plain folder wrapper, there is no share-item check: with the cache enabled,
		// every request goes to the cache, share items included. The flag is read again on each
		// call.
		return apiConfigManager.isVaultCacheEnabled() ? vaultCache.getFolderEx(repositoryQueryParameters, queryParameters) : remoteFolderManagerEx.getFolderNodeEx(repositoryQueryParameters,
				queryParameters);
	}
}
