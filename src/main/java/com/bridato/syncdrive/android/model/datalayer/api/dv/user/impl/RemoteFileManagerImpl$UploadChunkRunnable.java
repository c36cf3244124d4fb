/*
 * Uploads one chunk of a file on a pool worker thread. It reads the worker's file channel, length
 * and chunk size, sends the chunk's byte range through the worker's content manager, and stores
 * the returned token by chunk index in the shared upload status. The chunk's slot in the shared
 * state array is 2 while the upload runs. It ends at 3 on success or at 0 otherwise, and then
 * every waiter on the shared lock is woken.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.util.SparseArray;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.util.Log;

public class RemoteFileManagerImpl$UploadChunkRunnable implements Runnable
{
	private final Object lock;
	private final int chunkIndex;
	private final Log log;
	private final RemoteFileManagerImpl$UploadStatus uploadStatus;

	public RemoteFileManagerImpl$UploadChunkRunnable(Log log, int chunkIndex, Object lock,
			RemoteFileManagerImpl$UploadStatus uploadStatus) {
		this.log = log;
		this.chunkIndex = chunkIndex;
		this.lock = lock;
		this.uploadStatus = uploadStatus;
	}

	@Override
	public void run() {
		// Chunk states: 0 = not uploaded, 2 = uploading, 3 = uploaded
		int uploadStatusToSet = 0;
		// This must run on an UploadChunkThread, which the pool's thread factory creates. On any
		// other thread the cast throws before the try block, so the finally step never runs.
		RemoteFileManagerImpl$UploadChunkThread thread = (RemoteFileManagerImpl$UploadChunkThread) Thread.currentThread();
		SparseArray<String> tokens = uploadStatus.getTokens();
		TransportCallback callback = thread.getCallback();
		try {
			if (null != thread.getFileChannel()) {
				log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkRunnable.run(): Setting chunk #%d state to UPLOADING #mtcu", chunkIndex,
						uploadStatusToSet);
				setChunkState(2);
				long fileLength = thread.getFileLength();
				long chunkSize = thread.getChunkSize();
				// The offset is the index times the chunk size, computed as a long: chunk 2 with
				// size 1000 starts at byte 2000.
				long offset = chunkIndex * chunkSize;

				// If this is the last chunk
				if ((offset + chunkSize - 1) >= fileLength) {
					chunkSize = fileLength - offset;
				}
				// Request and response
				ContentManager contentManager = thread.getContentManager();
				ContentCreateRequest mContentCreateRequest = new ContentCreateRequest(thread.getFileChannel(), offset, (int) chunkSize);
				mContentCreateRequest.setMimeType(thread.getFilePath());
				if (null != callback) {
					callback.onStatus(uploadStatus);
				}
				ContentResponse contentResponse = contentManager.createContent(mContentCreateRequest);
				// If a cancel is seen after the request returns, the response is dropped: no token
				// is stored and the state ends at 0.
				if (uploadStatus.isCancelled()) {
					log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl",
							"UploadChunkRunnable.run(): cancelled in chunk #%d #mtcu", chunkIndex);
				} else {
					if (null != contentResponse) {
						log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl",
							"UploadChunkRunnable.run(): contentResponse not null for chunk "
									+ "#%d, add token to the list #mtcu", chunkIndex);
						String token = contentResponse.getContentToken();
						// Several pool threads add tokens to the same SparseArray, so each write
						// locks on it.
						synchronized (tokens) {
							tokens.put(chunkIndex, token);
						}
						if (null != callback) {
							callback.onProgress(-(int) chunkSize);
							callback.onChunk(new TransportCallback$ChunkRef(chunkIndex, token, (int) chunkSize));
						}
						uploadStatusToSet = 3;
					} else {
						log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl",
								"UploadChunkRunnable.run(): contentResponse is null for chunk #%d #mtcu", chunkIndex);
					}
					
				}
			} else {
				log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl",
						"UploadChunkRunnable.run(): file channel is null for chunk #%d #mtcu", chunkIndex);
				uploadStatus.setFatalException(new ModelException("err_io", "File channel is null for chunk"));
			}
		} catch (OutOfMemoryError e) {
			log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl",
					"UploadChunkRunnable.run(): OutOfMemoryError for chunk #%d: %s #mtcu", chunkIndex, e.getMessage());
			e.printStackTrace();
			// Force garbage collection
			System.gc();
		} catch (Exception e) {
			log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkRunnable.run(): %s for chunk #%d: %s #mtcu", e.getClass()
					.getSimpleName(), chunkIndex, e.getMessage());

			// Any other exception is stored as the upload's fatal error, and the chunk ends at
			// state 0.
			uploadStatus.setFatalException(new ModelException("err_io", e.getMessage()));
			
			e.printStackTrace();
		} finally {
			log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkRunnable.run(): Setting chunk #%d state to %d #mtcu",
					chunkIndex, uploadStatusToSet);
			// This runs on every path after the cast. It replaces state 2 with 3 or 0 before the
			// lock is notified, so waiters see the final state.
			setChunkState(uploadStatusToSet);
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Locks on the status array itself. The array must already be set through setChunkStatus and
	 * be longer than chunkIndex.
	 */
	private void setChunkState(int state) {
		synchronized (uploadStatus.getChunkStatus()) {
			uploadStatus.getChunkStatus()[chunkIndex] = state;
		}
	}
}
