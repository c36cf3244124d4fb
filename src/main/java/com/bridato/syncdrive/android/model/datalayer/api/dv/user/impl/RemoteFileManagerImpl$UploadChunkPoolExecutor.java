/*
 * Thread pool for chunk uploads; cancelAll, pauseAll and resumeAll pass through to its thread
 * factory, which reaches the content manager of each worker.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteFileManagerImpl$UploadChunkPoolExecutor extends ThreadPoolExecutor
{
	public RemoteFileManagerImpl$UploadChunkPoolExecutor(int corePoolSize, int maxPoolSize, long timeToLive, TimeUnit timeUnit,
			BlockingQueue<Runnable> queue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		// The keep-alive handed to the base pool is 60 in the given time unit.
		super(corePoolSize, maxPoolSize, 60l, timeUnit, queue, threadFactory, handler);
	}

	public final void cancelAll() {
		// The cast needs the pool to be built with an UploadChunkThreadFactory. With any other
		// factory, all three methods throw ClassCastException.
		RemoteFileManagerImpl$UploadChunkThreadFactory threadFactory = (RemoteFileManagerImpl$UploadChunkThreadFactory) getThreadFactory();
		if (threadFactory != null) {
			threadFactory.cancelAll();
		}
	}

	public final void pauseAll() {
		RemoteFileManagerImpl$UploadChunkThreadFactory threadFactory = (RemoteFileManagerImpl$UploadChunkThreadFactory) getThreadFactory();
		if (threadFactory != null) {
			threadFactory.pauseAll();
		}
	}

	public final void resumeAll() {
		RemoteFileManagerImpl$UploadChunkThreadFactory threadFactory = (RemoteFileManagerImpl$UploadChunkThreadFactory) getThreadFactory();
		if (threadFactory != null) {
			threadFactory.resumeAll();
		}
	}
}
