/*
 * Wraps the non-sync RepositoryManager so that only the repository list can come from the vault
 * cache; single lookups and refresh always go to the wrapped manager.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;

public class RepositoryManagerSyncImpl implements RepositoryManager {

	private final RepositoryManager repositoryManager;
	private final VaultCache vaultCache;
	private final ApiConfigManager apiConfigManager;

	@Inject
	public RepositoryManagerSyncImpl(@Named("non-sync") final RepositoryManager repositoryManager, final VaultCache vaultCache, final ApiConfigManager apiConfigManager) {
		this.repositoryManager = repositoryManager;
		this.vaultCache = vaultCache;
		this.apiConfigManager = apiConfigManager;
	}

	@Override
	public final RepositoryItem getRepositoryItem(final ItemRepositoryQuery parameters) throws ModelException {
		// Always remote, whatever the cache flag says.
		return repositoryManager.getRepositoryItem(parameters);
	}

	@Override
	public final ArrayList<RepositoryItem> getRepositoryItems() throws ModelException {
		// The flag is read on each call, so if it changes between calls, a caller can get the
		// cached list one time and the remote list the next.
		return apiConfigManager.isVaultCacheEnabled() ? vaultCache.listRepositories() : repositoryManager.getRepositoryItems();
	}

	@Override
	public final void refresh() throws ModelException {
		// Refreshes only the wrapped manager; this method leaves the vault cache as it is.
		repositoryManager.refresh();
	}

}
