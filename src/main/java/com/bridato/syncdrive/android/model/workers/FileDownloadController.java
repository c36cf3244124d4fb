/*
 * Declares the download operations the sync workers call: fetching one item into local storage and
 * reporting progress to a callback, checking free space, pausing, resuming or cancelling
 * transfers, reading and setting counters, and looking up local copies, content matches or cached
 * remote files. The controllers are injected, and callers depend only on this contract.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.transport.FileTask$Callback;

import java.io.File;

import org.apache.http.HttpException;

public interface FileDownloadController {
	/**
	 * Returns the local path of the downloaded item, or null when nothing usable was produced;
	 * remote and I/O failures surface as ModelException or HttpException.
	 */
	Path download(boolean shareAdHoc, RemoteFileManager.Status status, ItemQueryDto query, FileTask$Callback<Path> callback, File[] files)
			throws ModelException, HttpException ;
	boolean hasEnoughSpace(long bytes);
	void waitUntilNotifiedLocal();
	boolean isPaused() ;
	void pauseDownload();
	void resumeDownload() ;
	void cancelDownload() ;
	int getDownloadCount() ;
	void setDownloadLimit(int downloadState) ;
	int getPendingCount() ;
	String getLocalFilePath(FileDetailQueryParameters parameters, String typeOfItem);
	ContentQueryResponse queryContent(FileDetailQueryParameters parameters) throws ModelException ;
	boolean hasRemoteFile(long value);
	Boolean checkLocalFileSize(long size);

	void setSyncEnabled(boolean syncEnabled);
}
