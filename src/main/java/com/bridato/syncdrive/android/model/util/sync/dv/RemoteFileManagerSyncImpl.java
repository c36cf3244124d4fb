/*
 * Wraps the injected non-sync RemoteFileManager and forwards each call to it, except that
 * single-file lookups can be answered by the vault cache. The cache flag is read from the API
 * configuration on every call, so a change takes effect at the next lookup without rebuilding this
 * object. Deletes and flag updates always go to the wrapped manager, and nothing here updates the
 * cache after them.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class RemoteFileManagerSyncImpl implements RemoteFileManager {

	private final RemoteFileManager remoteFileManager;
	private final VaultCache vaultCache;
	private final ApiConfigManager apiConfigManager;

	@Inject
	public RemoteFileManagerSyncImpl(@Named("non-sync") final RemoteFileManager remoteFileManager, final VaultCache vaultCache, final ApiConfigManager apiConfigManager) {
		this.remoteFileManager = remoteFileManager;
		this.vaultCache = vaultCache;
		this.apiConfigManager = apiConfigManager;
	}

	@Override
	public final boolean isAvailable() {
		return remoteFileManager.isAvailable();
	}

	@Override
	public final void pause() {
		remoteFileManager.pause();
	}

	@Override
	public final List<FileNode> queryFileNodes(final ItemRepositoryQuery queryParameters, final FileRequestItem requestItem, final RemoteFileManager.Status status, final String tableName,
			final String orderBy) throws ModelException {
		return remoteFileManager.queryFileNodes(queryParameters, requestItem, status, tableName, orderBy);
	}

	@Override
	public final List<FileNode> listFilesByStatus(final RemoteFileManager.Status status) throws ModelException {
		return remoteFileManager.listFilesByStatus(status);
	}

	@Override
	public final FileNode getFileNode(final ItemRepositoryQuery repositoryQueryParameters, final FileDetailQueryParameters queryParameters) throws ModelException {
		// The cache is used only when it is enabled, the item is not a share item and a repository
		// name is present. If any of these fails, the remote lookup runs instead.
		if (apiConfigManager.isVaultCacheEnabled() && !queryParameters.isShareItem() && !TextUtils.isEmpty(repositoryQueryParameters.getRepoName())) {
			// Looks up by repository name and the first listed branch only, so the branch list
			// must hold at least one entry or get(0) throws.
			return vaultCache.getFile(repositoryQueryParameters.getRepoName(), queryParameters.getListOfBranches().get(0));
		} else {
			return remoteFileManager.getFileNode(repositoryQueryParameters, queryParameters);
		}
	}

	@Override
	public final void resume() {
		remoteFileManager.resume();
	}

	@Override
	public final void close() {
		remoteFileManager.close();
	}

	@Override
	public final FileContentInfo getFileContentInfo(final FileDetailQueryParameters queryParameters, final FileCacheInfo cacheInfo, final long limit)
			throws ModelException {
		return remoteFileManager.getFileContentInfo(queryParameters, cacheInfo, limit);
	}

	@Override
	public final void deleteFiles(final ItemRepositoryQuery repositoryQueryParameters, final DeleteQueryParameters query) throws ModelException {
		// Goes straight to the wrapped manager; the vault cache is not touched by this method.
		remoteFileManager.deleteFiles(repositoryQueryParameters, query);
	}

	@Override
	public final boolean isFileCached(final long id) {
		return remoteFileManager.isFileCached(id);
	}

	@Override
	public final Boolean updateFileFlag(final long id, final boolean setFlag) throws ModelException {
		// Passes the wrapped manager's boxed result through unchanged.
		return remoteFileManager.updateFileFlag(id, setFlag);
	}
}
