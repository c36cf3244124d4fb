/*
 * Worker thread for chunk uploads. When it is built, it opens its own stream and channel on the
 * file and creates its own content manager. Runnables on it read these through the getters. After
 * the pooled work returns, run closes the stream and channel; interrupt cancels the content
 * manager before setting the interrupt flag.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RemoteFileManagerImpl$UploadChunkThread extends Thread
{

	private final RemoteFileManager.Status status;
	private final TransportCallback callback;
	private final String filePath;
	private final long fileLength;
	private FileInputStream fileInputStream;
	private FileChannel fileChannel;
	private ContentManager contentManager;
	private final Log log;
	/**
	 * Each runnable reads this to compute its offset and to trim the last chunk.
	 */
	private final int chunkSize;
	private final Context context;
	private final AuthenticationManager authManager;

	public RemoteFileManagerImpl$UploadChunkThread(Runnable block, String dispName, Context context, Log log,
			AuthenticationManager authManager, ContentManagerFactory contentManagerFactory, TransportCallback callback,
			String filePath, long fileLength, RemoteFileManager.Status status, int chunkSize) {
		super(block, dispName);
		this.context = context;
		this.log = log;
		this.authManager = authManager;
		this.callback = callback;
		this.filePath = filePath;
		this.fileLength = fileLength;
		this.status = status;
		this.chunkSize = chunkSize;
		// Only a missing file is caught here. In that case the channel and content manager stay
		// null, and each chunk run on this thread records a fatal error instead of uploading.
		try {
			fileInputStream = new FileInputStream(filePath);
			// Get the FileChannel for the InputStream
			fileChannel = fileInputStream.getChannel();
			// ContentManager initiation
			contentManager = contentManagerFactory.createContentManager(this.callback);
		} catch (FileNotFoundException e) {
			this.log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkThread constructor: %s could not found file %s #mtcu", getName(), filePath);
			e.printStackTrace();
		}
	}

	@Override
	public void interrupt() {
		// Cancels any request still running through the content manager before the thread's
		// interrupt flag is set.
		if (null != contentManager) {
			contentManager.cancel();
		}
		super.interrupt();
	}

	@Override
	public void run() {
		log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkThread.run(): %s before main loop #mtcu", getName());
		// Runs the block given to the constructor, which is the pool's worker loop. It returns
		// only when this thread leaves the pool, so the file stays open for every chunk the thread
		// handles.
		super.run();
		log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkThread.run(): %s after main loop #mtcu", getName());

		// close streams
		if (null != fileInputStream) {
			try {
				fileInputStream.close();
				log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkThread.run(): %s: mFileInputStream closed #mtcu", getName());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != fileChannel) {
			try {
				fileChannel.close();
				log.debug("datalayer.api.dv.user.impl.RemoteFileManagerImpl", "UploadChunkThread.run(): %s: mFileChannel closed #mtcu", getName());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final TransportCallback getCallback() {
		return callback;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final long getFileLength() {
		return fileLength;
	}

	public final FileChannel getFileChannel() {
		return fileChannel;
	}

	public final ContentManager getContentManager() {
		return contentManager;
	}

	public final int getChunkSize() {
		return chunkSize;
	}
}
