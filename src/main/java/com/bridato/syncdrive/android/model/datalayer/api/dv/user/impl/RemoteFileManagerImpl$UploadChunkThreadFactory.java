/*
 * Creates the upload threads for one file. Each thread gets the same file path, length, chunk
 * size, callback and content manager factory, and the factory keeps weak references to them.
 * cancelAll, pauseAll and resumeAll walk those references under the list's lock and call cancel,
 * onPaused or onResumed on the content manager of each live thread. References whose threads have
 * been collected are dropped along the way.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteFileManagerImpl$UploadChunkThreadFactory implements ThreadFactory
{
	/**
	 * Shared by all factories, so each factory gets its own name prefix. The first factory's first
	 * thread is named chunk-upload-pool-1-thread-1.
	 */
	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	/**
	 * Weak references let finished threads be garbage collected. The list also serves as the lock
	 * for creating threads and for walking them.
	 */
	@SuppressWarnings("PMD.LooseCoupling")
	private ArrayList<WeakReference<Thread>> threads = new ArrayList<WeakReference<Thread>>();
	private final String namePrefix;
	private final Context context;
	private final Log log;
	private final AuthenticationManager authManager;
	private final ContentManagerFactory contentManagerFactory;
	private final TransportCallback callback;
	private final String filePath;
	private final long fileLength;
	private final RemoteFileManager.Status status;
	private final int chunkSize;

	RemoteFileManagerImpl$UploadChunkThreadFactory(Context context, Log log, AuthenticationManager authManager,
			ContentManagerFactory contentManagerFactory, TransportCallback callback, String filePath, long fileLength,
			RemoteFileManager.Status status, int chunkSize) {
		namePrefix = "chunk-upload-pool-" + poolNumber.getAndIncrement() + "-thread-";
		this.context = context;
		this.log = log;
		this.authManager = authManager;
		this.contentManagerFactory = contentManagerFactory;
		this.callback = callback;
		this.filePath = filePath;
		this.fileLength = fileLength;
		this.status = status;
		this.chunkSize = chunkSize;
	}

	@Override
	public Thread newThread(Runnable command) {
		synchronized (threads) {
			// Each new thread opens its own stream on the file in its constructor.
			Thread t = new RemoteFileManagerImpl$UploadChunkThread(command, namePrefix + threadNumber.getAndIncrement(),
					context, log, authManager, contentManagerFactory, callback, filePath, fileLength, status, chunkSize);
			// A new thread takes its daemon flag and priority from the creating thread, so both
			// are reset here to non-daemon and normal priority.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
			WeakReference<Thread> wr = new WeakReference<Thread>(t);
			threads.add(wr);
			return t;
		}
	}

	/**
	 * Walks from the end, so removing a cleared reference by index does not shift entries that are
	 * still to be visited.
	 */
	private void applyToThreads(boolean cancel) {
		synchronized (threads) {
			Thread t = null;
			ContentManager contentManager = null;
			for (int i = threads.size() - 1; i >= 0; i--) {
				t = threads.get(i).get();
				if (null == t) {
					threads.remove(i);
				} else {
					// The cast holds because newThread adds only UploadChunkThread instances to
					// the list.
					contentManager = ((RemoteFileManagerImpl$UploadChunkThread) t).getContentManager();
					// A thread whose file was not found has no content manager and is skipped.
					if (null != contentManager) {
						if (cancel) {
							contentManager.cancel();
						} else {
							contentManager.onPaused();
						}
					}
				}
			}
		}
	}

	public final void cancelAll() {
		applyToThreads(true);
	}

	public final void pauseAll() {
		applyToThreads(false);
	}

	/**
	 * Lets every thread's content manager go on after pauseAll.
	 */
	public final void resumeAll() {
		synchronized (threads) {
			// Uses the same backward walk and pruning of cleared references as applyToThreads.
			for (int i = threads.size() - 1; i >= 0; i--) {
				Thread t = threads.get(i).get();
				if (null == t) {
					threads.remove(i);
				} else {
					ContentManager contentManager = ((RemoteFileManagerImpl$UploadChunkThread) t).getContentManager();
					if (null != contentManager) {
						contentManager.onResumed();
					}
				}
			}
		}
	}
}
