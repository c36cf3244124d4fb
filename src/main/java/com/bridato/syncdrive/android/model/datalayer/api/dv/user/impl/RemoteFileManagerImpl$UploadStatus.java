/*
 * Holds the progress state of one upload: chunk sizing and thread count, byte totals, per-chunk
 * states, and the tokens returned for uploaded chunks, plus pause, cancel and fatal-error flags.
 * Only the counters and sizes are serialized; the per-chunk array, the tokens and the flags are
 * transient.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.util.SparseArray;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class RemoteFileManagerImpl$UploadStatus implements RemoteFileManager.Status, Serializable
{

	private static final long serialVersionUID = -1255214591828125446L;

	final int mMinChunkSize;
	final int mMaxChunkSize;
	final int mUploadThreadCount;
	int mChunkSize = 0;
	long mBytesTransferred = 0;
	long mTotalBytes = 0;
	int mNumOfChunks = 0;
	/**
	 * Field initializers do not run on deserialization. So chunkStatus and fatalException come
	 * back null and cancelled comes back false, while a newly built object starts with cancelled
	 * set to true.
	 */
	transient int[] chunkStatus;
	private long mQueueMobileUploadCounter = 0;
	transient SparseArray<String> tokens;
	transient Exception fatalException = null;
	transient boolean paused = false;
	transient boolean cancelled = true;

	public RemoteFileManagerImpl$UploadStatus(int minChunkSize, int maxChunkSize, int uploadThreadCount) {
		mMinChunkSize = minChunkSize;
		mMaxChunkSize = maxChunkSize;
		mUploadThreadCount = uploadThreadCount;
		tokens = new SparseArray<String>(20);
	}

	/**
	 * Rebuilds the empty token map, because it is transient. chunkStatus stays null until
	 * setChunkStatus is called.
	 */
	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
		tokens = new SparseArray<String>(20);
	}

	@Override
	public long getBytesTransferred() {
		return mBytesTransferred;
	}

	@Override
	public long getTotalBytes() {
		return mTotalBytes;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isPaused() {
		return paused;
	}

	public SparseArray<String> getTokens() {
		return tokens;
	}

	/**
	 * Returns the shared array itself, not a copy; chunk runnables lock on it when they write.
	 */
	public int[] getChunkStatus() {
		return chunkStatus;
	}

	public int getNumOfChunks() {
		return mNumOfChunks;
	}

	public void setChunkStatus(int[] chunkStatus) {
		this.chunkStatus = chunkStatus;
	}

	public void setFatalException(Exception fatalException) {
		this.fatalException = fatalException;
	}

	public Exception getFatalException() {
		return fatalException;
	}

	public void setQueueMobileUploadCounter(long counter) {
		mQueueMobileUploadCounter = counter;
	}

	public long getQueueMobileUploadCounter() {
		return mQueueMobileUploadCounter;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
}
