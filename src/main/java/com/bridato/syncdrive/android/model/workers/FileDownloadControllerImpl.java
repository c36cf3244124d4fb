/*
 * Downloads one remote item into local storage and records the result in the file cache, reusing a
 * cached copy when it is complete and matches the remote size. download builds query parameters
 * from the item query, asks the remote manager for the content stream, and picks a file name and
 * cache suffix. It then either reuses the cache or checks free space and saves through the local
 * file manager, renaming ".part" files on completion. The pause, resume, cancel, counter and space
 * methods only delegate to the shared local file manager, so they act on the state that saveFile
 * uses.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.exceptions.LocalFileException;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.FileTask$Callback;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Security;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpException;

public class FileDownloadControllerImpl implements FileDownloadController {
	private final ContentManagerFactory contentManagerFactory;
	private final DataStorage dataStorage;
	private final Log log;
	protected final ApiConfigManager apiConfigManager;
	private final Converter converter;
	protected final LocalFileManager localFileManager;
	private final Security security;
	protected final RemoteFileManager remoteFileManager;
	private final FileCacheManager fileCacheManager;
	private final ThumbnailRetryHash thumbnailRetryHash;

	/**
	 * The remote manager injected here is the one qualified as "sync".
	 */
	@Inject
	public FileDownloadControllerImpl(final ApiConfigManager apiConfigManager,
	                                  final Log log,
	                                  final LocalFileManager localFileManager,
	                                  @Named("sync") final RemoteFileManager remoteFileManager,
	                                  final FileCacheManager fileCacheManager,
	                                  final Converter converter,
	                                  final DataStorage dataStorage,
	                                  final ContentManagerFactory contentManagerFactory,
	                                  final Security security,
									  final ThumbnailRetryHash thumbnailRetryHash) {
		this.apiConfigManager = apiConfigManager;
		this.log = log;
		this.localFileManager = localFileManager;
		this.remoteFileManager = remoteFileManager;
		this.fileCacheManager = fileCacheManager;
		this.converter = converter;
		this.dataStorage = dataStorage;
		this.contentManagerFactory = contentManagerFactory;
		this.security = security;
		this.thumbnailRetryHash = thumbnailRetryHash;
	}

	@Override
	public final Path download(final boolean shareAdHoc, final RemoteFileManager.Status remoteFileManager$Status, final ItemQueryDto query, final FileTask$Callback<
			Path> callback, final File[] array) throws ModelException, HttpException {
		// Preview requests are marked progressive. The flag is read back at the ".part" decision
		// below, so only full downloads get a temporary name.
		query.setIsProgressive(query.isOnlyPreview());
		final FileDetailQueryParameters parameters = new FileDetailQueryParameters();
		ArrayList<Path> listOfBranches = new ArrayList<Path>();
		log.debug("controler.workers.FileDownloadControllerImpl", "> download[0x%h], query.getPath() = %s", this,
				query.getPath()
		);
		// The item's own path is the first branch. A song preview may add its transcoded path as a
		// second branch.
		listOfBranches.add(query.getPath());
		parameters.setListOfBranches(listOfBranches);
		final String typeOfItem = query.getTypeOfItem();
		parameters.setOnlyPreview(query.isOnlyPreview());
		parameters.setOriginalLink(query.isOriginalLink());
		parameters.setShareUid(query.getShareUid());
		parameters.setServer(query.getServer());
		parameters.setPlaylistItemShareByMe(query.isPlaylistItemShareByMe());
		// The content token is forwarded only for media types, matched by substring, so "SONG_X"
		// also qualifies, and only when a token exists.
		if (typeOfItem != null && (typeOfItem.contains("SONG") || typeOfItem.contains("MOVIE") || typeOfItem.contains("PICTURE")) &&
				query.getContentToken() != null) {
			parameters.setContentToken(query.getContentToken());
		}
		// Preview pictures are sized to the screen unless the original link is requested.
		if (query.isOnlyPreview() && typeOfItem != null) {
			parameters.setTypeOfItem(typeOfItem);
			if (typeOfItem.contains("PICTURE")) {
				if (!query.isOriginalLink()) {
					parameters.setTh(query.getScreenHeight());
					parameters.setTw(query.getScreenWidth());
				}
			} else if (typeOfItem.contains("SONG") && query.getTranscodedPath() != null) {
				parameters.getListOfBranches().add(new Path(query.getTranscodedPath()));
			}
		}
		final FileCacheInfo fileCacheInfo = new FileCacheInfo();
		// Starts from the status total and is inserted into the cache with the name and path once
		// a file exists.
		fileCacheInfo.setSize(remoteFileManager$Status.getTotalBytes());
		Path downloadedPath = null;
		FileContentInfo fileContentInfo = null;
		try {
			// The local manager's downloaded byte count is passed along with the parameters.
			fileContentInfo = remoteFileManager.getFileContentInfo(parameters, fileCacheInfo, localFileManager.getDownloadedBytes());
		} catch (ModelException ex) {
			// A 404 or "err_filenotfound" on a media item is relabelled as a missing transcoded
			// file. The exception is rethrown in every case.
			if ((ex.getCode().equalsIgnoreCase(String.valueOf(404)) || ex.getCode().equalsIgnoreCase
					(String.valueOf("err_filenotfound"))) && typeOfItem != null && (typeOfItem.contains("SONG") || typeOfItem.contains("MOVIE") || typeOfItem.contains
					("PICTURE"))) {
				ex.setCode("err_file_not_found_transcoded");
			}
			// A 400 is recorded once per path, so repeated failures do not add entries.
			if(ex.getCode().equalsIgnoreCase(String.valueOf(400)) &&
					!thumbnailRetryHash.containsUrl(query.getPath().toString(), 400)){
				thumbnailRetryHash.insertErrorCode(query.getPath().toString(), 400, false);
			}
			log.error("controler.workers.FileDownloadControllerImpl",
					"< download[0x%h]: code: %s \nModelException message: %s",
					this, ex.getCode(), ex.getMessage());
			throw ex;
		}
		if (fileContentInfo != null) {
			// Songs and movies are marked consumed only when previewed, and every other type is
			// marked not consumed.
			if (typeOfItem != null && (typeOfItem.contains("SONG") || typeOfItem.contains("MOVIE"))) {
				fileContentInfo.setConsumed(query.isOnlyPreview());
			} else {
				fileContentInfo.setConsumed(false);
			}
			String fileName = query.getFileName();
			// Without an explicit name, one is taken from the path. The converted-path branch
			// keeps the slash, so "/d/a.txt" gives "/a.txt", while the plain-path branch gives
			// "a.txt".
			if (fileName == null) {
				final String filePath = query.getPath().getFilePath();
				if (filePath != null) {
					fileName = converter.convertPath(filePath);
					final int lastIndex = fileName.lastIndexOf("/");
					if (lastIndex >= 0) {
						fileName = fileName.substring(lastIndex);
					}
				} else {
					fileName = query.getPath().getPath();
					final int lastIndex = fileName.lastIndexOf("/");
					if (lastIndex >= 0) {
						fileName = fileName.substring(lastIndex + 1);
					}
				}
			}
			try {
				// A server size of 0 is replaced by the query's size, keeping the chunked flag, so
				// the cache comparison and the space check see a real size.
				if (fileContentInfo.getContentType().getSize() == 0L) {
					final ContentType contentType = new ContentType(fileContentInfo.getContentType().getType(), query.getSize());
					contentType.setChunked(fileContentInfo.getContentType().isChunked());
					fileContentInfo.setContentType(contentType);
				}
				fileContentInfo.setName(ApiConfigManager.appendExtension(fileName, typeOfItem));
				// Suffix examples: a "PICTURE" preview gives "PICTURE_PREVIEW", and a non-preview
				// share item with shareAdHoc gives "SHAREADHOC_PREVIEW". Otherwise the plain type
				// is used.
				String typeOfItemSufix = query.getTypeOfItem();
				if (query.isOnlyPreview()) {
					typeOfItemSufix += "_PREVIEW";
				} else if (query.isShareItem() && shareAdHoc) {
					typeOfItemSufix = "SHAREADHOC_PREVIEW";
				}
				boolean progressive = false;
				if (!query.getIsProgressive()) {
					progressive = true;
				}
				// Non-progressive downloads are written to a ".part" file that is renamed once finished
				if (progressive) {
					fileContentInfo.setName(fileContentInfo.getName() + ".part");
					log.info("controler.workers.FileDownloadControllerImpl", "Downloading file %s", fileContentInfo.getName());
				}
				downloadedPath = null;
				// The lookup uses the final name, including any ".part". A cached entry is reused
				// only when no re-download is forced, the file is complete and its size equals the
				// content size. Otherwise the entry is removed and the file is downloaded again.
				final FileCacheInfo fileCacheInfo2 = fileCacheManager.getCacheInfo(fileContentInfo.getName());
				if (fileCacheInfo2 != null) {
					if (query.isForceReDownload() || !localFileManager.isFileComplete(fileCacheInfo2) || fileCacheInfo2.getSize() != fileContentInfo
							.getContentType().getSize
									()) {
						fileCacheManager.remove(fileCacheInfo2);
						downloadedPath = null;
					} else {
						downloadedPath = new Path(fileCacheInfo2.getPath());
					}
				}
				if (downloadedPath == null) {
					long totalSize = -1L;
					// Example: a status total of 10000 with 4000 already transferred requires 6000
					// free bytes. With no status total, the query size is used instead.
					if (remoteFileManager$Status.getTotalBytes() > 0L) {
						totalSize = remoteFileManager$Status.getTotalBytes();
					} else {
						totalSize = query.getSize();
					}
					long remainingBytes = totalSize - remoteFileManager$Status.getBytesTransferred();
					if (!hasEnoughSpace(remainingBytes)) {
						throw new ModelException("err_no_space_on_device");
					}
					// Writes the stream to disk, reporting to the callback, and returns the saved
					// path.
					downloadedPath = localFileManager.saveFile(shareAdHoc, remoteFileManager$Status, fileContentInfo, typeOfItemSufix,
							callback, array);
				}
				if (downloadedPath != null) {
					if (progressive) {
						final String path = downloadedPath.getPath();
						// Strips the five characters of ".part", so "/x/a.mp3.part" becomes
						// "/x/a.mp3". Any existing target is deleted first so the rename can take
						// its place.
						if (path.endsWith(".part")) {
							final String substring = path.substring(0, path.length() - 5);
							if (!callback.isCancelled()) {
								final File file = new File(substring);
								file.delete();
								final boolean renamed = new File(path).renameTo(file);
								log.info("controler.workers.FileDownloadControllerImpl", "Renaming file %s to %s, succeed: %b",
										path, substring, renamed
								);
								// A failed rename removes the partial file before reporting
								// "err_io".
								if (!renamed) {
									new File(path).delete();
									throw new ModelException("err_io");
								}
							} else {
								// A cancelled download is deleted and returns null before any
								// cache insert. The finally block still aborts the request.
								log.info("controler.workers.FileDownloadControllerImpl", "Deleting file %s", path);
								new File(path).delete();
								return null;
							}
							// The path is set to the final name once the file is renamed.
							downloadedPath.setPath(substring);
						}
					}
					// The extension is applied again to the final path, which then becomes the
					// cached path.
					downloadedPath.setPath(ApiConfigManager.appendExtension(downloadedPath.getPath(), typeOfItem));
					fileCacheInfo.setName(fileContentInfo.getName());
					fileCacheInfo.setPath(downloadedPath.getPath());
					// Previews of types other than pictures, songs, movies, playlists and
					// collections are cached under the name plus "_temp".
					if (typeOfItem != null && !typeOfItem.contains("PICTURE") && !typeOfItem.contains("SONG") && !typeOfItem.contains("MOVIE") &&
							!typeOfItem.contains("PLAYLISTS") && !typeOfItem.contains("COLLECTIONS") && query.isOnlyPreview()) {
						fileCacheInfo.setName(fileCacheInfo.getName() + "_temp");
					}
					if (typeOfItem != null) {
						log.debug("controler.workers.FileDownloadControllerImpl", "download: typeOfItem = %s", typeOfItem);
					}
					fileCacheManager.insert(fileCacheInfo);
				}
				log.debug("controler.workers.FileDownloadControllerImpl", "< download[0x%h]: %s", this, downloadedPath);
			} catch (LocalFileException ex2) {
				log.error("controler.workers.FileDownloadControllerImpl", "< download[0x%h]: LocalFileException %s",
						this, ex2.getMessage()
				);
				// Local storage failures reach callers as a ModelException with code
				// "ERROR_LCL_FM_001", keeping the original as the cause.
				throw new ModelException("ERROR_LCL_FM_001", ex2.getMessage(), ex2);
			} finally {
				// The response is released however this ends: a cached copy or too little space leaves it unread.
				fileContentInfo.getRequest().abort();
			}
		} else {
			// No content info: the callback gets the (empty) cached path as its result, the caller a null.
			callback.onResult(new Path(fileCacheInfo.getPath()));
			log.error("controler.workers.FileDownloadControllerImpl", "< download[0x%h]: null", this);
			downloadedPath = null;
		}
		return downloadedPath;
	}

	@Override
	public final boolean hasEnoughSpace(final long bytes) {
		// The local manager decides whether the given byte count can be written. download uses
		// this before saving.
		return localFileManager.checkWriteAccess(bytes);
	}

	@Override
	public final void waitUntilNotifiedLocal() {
		log.debug("controler.workers.FileDownloadControllerImpl", "> waitUntilNotifiedLocal[0x%h]", this);
		// Blocks the caller until the local file manager is notified. The surrounding logs mark
		// entry and exit.
		localFileManager.waitUntilNotified();
		log.debug("controler.workers.FileDownloadControllerImpl", "< waitUntilNotifiedLocal[0x%h]", this);
	}

	@Override
	public final boolean isPaused() {
		return localFileManager.isPaused();
	}

	@Override
	public final void pauseDownload() {
		log.debug("controler.workers.FileDownloadControllerImpl", "pauseDownload[0x%h]", this);
		// Pause, resume and cancel act on the local manager that saveFile writes through, so they
		// affect transfers already in progress.
		localFileManager.pauseDownload();
	}

	@Override
	public final void resumeDownload() {
		log.debug("controler.workers.FileDownloadControllerImpl", "resumeDownload[0x%h]", this);
		localFileManager.resumeDownload();
	}

	@Override
	public final void cancelDownload() {
		log.debug("controler.workers.FileDownloadControllerImpl", "cancelDownload[0x%h]", this);
		localFileManager.cancelDownload();
	}

	@Override
	public final int getDownloadCount() {
		// This getter and setDownloadLimit read and write the same download-state value on the
		// local manager.
		return localFileManager.getDownloadState();
	}

	@Override
	public final void setDownloadLimit(final int downloadState) {
		localFileManager.setDownloadState(downloadState);
	}

	@Override
	public final int getPendingCount() {
		// Reports the local manager's maximum-retries value.
		return localFileManager.getMaxRetries();
	}

	@Override
	public final String getLocalFilePath(final FileDetailQueryParameters fileDetailQueryParameters, final String typeOfItem) {
		// Only the first branch is examined, and an empty list fails here. The result is null when
		// the path or its file name is missing or no stored file matches.
		final Path path = fileDetailQueryParameters.getListOfBranches().get(0);
		String findExistingFile = null;
		if (path != null && path.getFileName() != null) {
			log.debug("controler.workers.FileDownloadControllerImpl", "fileExists: fileName=%s, typeOfItem=%s",
					path.getFileName(),
					typeOfItem
			);
			// The file name gets the type's extension first, so the stored file is matched under
			// the name download gives it.
			findExistingFile = dataStorage.findExistingFile("controler.workers.FileDownloadControllerImpl",
					ApiConfigManager.appendExtension(path.getFileName(), typeOfItem), typeOfItem
			);
		}
		return findExistingFile;
	}

	@Override
	public final ContentQueryResponse queryContent(final FileDetailQueryParameters fileDetailQueryParameters)
			throws ModelException {
		// The content manager is created with a null argument on every call.
		final ContentManager contentManager = contentManagerFactory.createContentManager(null);
		ContentQueryResponse contentQueryResponse;
		if (fileDetailQueryParameters != null && fileDetailQueryParameters.getListOfBranches() != null &&
				fileDetailQueryParameters.getListOfBranches().size() > 0) {
			// The first branch's path is hashed and sent as the checksum together with the local
			// path. With no branches, an empty response is returned instead.
			final String hashFile = security.hashFile(fileDetailQueryParameters.getListOfBranches().get(0).getPath());
			final ContentRequest contentRequest = new ContentRequest();
			contentRequest.setChecksum(hashFile);
			contentRequest.setLocalPath(fileDetailQueryParameters.getListOfBranches().get(0).getPath());
			contentQueryResponse = contentManager.queryContent(contentRequest);
		} else {
			contentQueryResponse = new ContentQueryResponse();
		}
		return contentQueryResponse;
	}

	@Override
	public final boolean hasRemoteFile(final long value) {
		// Asks the remote manager whether the given value is cached.
		return remoteFileManager.isFileCached(value);
	}

	@Override
	public final Boolean checkLocalFileSize(final long size) {
		Boolean belowMinimumSpace;
		try {
			// Any exception is logged and reported as false, so a failure reads the same as having
			// enough space.
			belowMinimumSpace = localFileManager.isBelowMinimumSpace(size);
		} catch (Exception ex) {
			log.error("controler.workers.FileDownloadControllerImpl",
					"checkLocalFileSize exception: %s",
					ex.getMessage()
			);
			belowMinimumSpace = false;
		}
		return belowMinimumSpace;
	}

	@Override
	public final void setSyncEnabled(final boolean syncEnabled) {
		// Resets the local file manager with the new sync setting.
		localFileManager.reset(syncEnabled);
	}
}
