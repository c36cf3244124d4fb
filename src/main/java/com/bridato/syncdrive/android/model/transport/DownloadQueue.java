/*
 * Runs file downloads one at a time from a FIFO queue; the head is the item being processed, and
 * every step reaches it through peek. putDownloadTaskInQueue opens a session when the queue is
 * empty and starts the first task. startDownload then runs a remote existence check whose result
 * arrives in DownloadQueue$2, which either reports a duplicate or calls startProperDownload.
 * DownloadQueue$DownloadQueueCallback handles transfer events and calls finishCurrentItem, which
 * polls the head and starts the next task or ends the session in onDownloadFinished. Pause reasons
 * inherited from PauseableTransport suspend and resume the current file task.
 */
package com.bridato.syncdrive.android.model.transport;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractDownloadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FileExistenceTask;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl$DownloadStatus;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import android.os.AsyncTask.Status;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator$LocalCacheValidatorListener;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DownloadQueue extends PauseableTransport implements Constants,
		LocalCacheValidator$LocalCacheValidatorListener {
	final Context context;
	final HashtableWrapper hashtable;
	final Log log;
	final LocalCacheValidatorFactory localCacheValidatorFactory;
	/**
	 * DownloadQueue$2 sets this when the check returns a description item; onValidated and
	 * onNotValidated clear it.
	 */
	LocalCacheValidator cacheValidator;
	private final FileDownloadController fileDownloadController;
	private final Converter converter;
	private final Provider<DownloadFileTask> fileTaskProvider;
	final SyncUtils syncUtils;
	private final WifiStatusProvider wifiStatusProvider;
	SessionTransferData sessionData;
	private final Appenrich appenrich;
	/**
	 * Transfer of the current head item. It is null between items and during the duplicate check,
	 * and resumeFor uses that to decide which stage to restart.
	 */
	private DownloadFileTask fileTask;
	private RemoteFileManager.Status downloadStatus;
	FileExistenceTask existenceTask;
	/**
	 * Set to true at the start of each session. When it is false, startDownload skips the
	 * existence check.
	 */
	private boolean duplicateCheckNeeded;
	private boolean ready;
	/**
	 * queuedCount and totalQueuedBytes grow as tasks are added, and finishedCount and
	 * completedBytes grow as tasks leave the head. So completedBytes plus currentBytesTransferred
	 * is the session's progress. Duplicate tasks subtract from the finished figures instead.
	 */
	int queuedCount;
	int finishedCount;
	long totalQueuedBytes;
	/**
	 * The total from the latest progress event. It is reported as the finished size when the
	 * session queued a single task.
	 */
	long currentTotalBytes;
	private long completedBytes;
	long currentFileSize;
	long currentBytesTransferred;
	final GuiCallback<ContentQueryResponse> existenceCallback;
	private final DownloadQueue$DownloadQueueCallback downloadCallback;
	private final AtomicBoolean active;
	MediaScannerConnection.OnScanCompletedListener scanListener;
	private final List<DescriptionItem> descriptionItems;
	private PowerManager.WakeLock wakeLock;
	final LinkedBlockingQueue<DownloadQueue$DownloadQueuedTask> queue;
	/**
	 * nextBatchId issues ids from this counter. cancelAll copies the latest issued id into
	 * cancelledBatchId, so that id and every earlier one fail isNotCancelled and are rejected by
	 * putDownloadTaskInQueue.
	 */
	private AtomicLong batchCounter;
	private volatile long cancelledBatchId;

	@Inject
	public DownloadQueue(
			Context context, FileDownloadController fileDownloadController, HashtableWrapper hashtableWrapper,
			Log log, LocalCacheValidatorFactory localCacheValidatorFactory, Converter converter, Provider<DownloadFileTask> fileTaskProvider,
			SyncUtils syncUtils, ConnectivityState connectivityState, TelephonyState telephonyState, BatteryState batteryState,
			WifiStatusProvider wifiStatusProvider, PowerManager powerManager, Appenrich appenrich) {
		super(log, connectivityState, telephonyState, batteryState);
		this.sessionData = new SessionTransferData();
		this.scanListener = new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
			}
		};
		this.fileTask = null;
		this.existenceTask = null;
		this.ready = true;
		this.duplicateCheckNeeded = true;
		this.active = new AtomicBoolean(false);
		this.descriptionItems = Collections.synchronizedList(new ArrayList<>());
		this.queue = new LinkedBlockingQueue<>();
		this.batchCounter = new AtomicLong(0L);
		this.cancelledBatchId = 0L;
		this.context = context;
		this.fileDownloadController = fileDownloadController;
		this.hashtable = hashtableWrapper;
		this.log = log;
		this.localCacheValidatorFactory = localCacheValidatorFactory;
		this.converter = converter;
		this.fileTaskProvider = fileTaskProvider;
		this.syncUtils = syncUtils;
		this.wifiStatusProvider = wifiStatusProvider;
		this.appenrich = appenrich;
		this.downloadCallback = new DownloadQueue$DownloadQueueCallback(this, this.log);
		// Both callbacks hold this queue and read its package-private fields directly.
		this.existenceCallback = new DownloadQueue$2(this);
		// Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running during a session.
		// SyncUtils acquires and releases it.
		this.wakeLock = powerManager.newWakeLock(1, "CDLOADQ");
		this.log.debug("transport.DownloadQueue", "wakeLock created");
	}

	public final long getQueuedCount() {
		return (long) this.queuedCount;
	}

	/**
	 * Example: finished files of 100 and 200 bytes plus 50 bytes of the current file give 350.
	 */
	public final synchronized long getDownloadedBytes() {
		return this.completedBytes + this.currentBytesTransferred;
	}

	public final long getTotalQueuedBytes() {
		return this.totalQueuedBytes;
	}

	public final boolean isSingleItemQueue() {
		return 1 == this.queuedCount;
	}

	public final boolean isQueueEmpty() {
		return this.queue.isEmpty();
	}

	public final int getQueueSize() {
		return this.queue.size();
	}

	public final synchronized boolean isActive() {
		return this.active.get();
	}

	/**
	 * Passes the found URI to the head callback's onMessage; the URI is null when the check failed
	 * or the local cache validated. When the session queued only one task, the item is not
	 * finished here and stays at the head.
	 */
	void notifyDuplicate(final String uri) {
		if(this.isActive()) {
			this.log.debug("transport.DownloadQueue", "setDuplicate()");
			DownloadQueue$DownloadQueuedTask task = this.queue.peek();
			if(task != null) {
				AbstractDownloadCallback<Path> cb = task.getCallback();
				cb.onMessage(uri);
			}

			if(!this.isSingleItemQueue()) {
				this.finishCurrentItem();
			}
		} else {
			this.log.warning("transport.DownloadQueue", "setDuplicate(): inactive");
		}

	}

	/**
	 * Tells the head callback that its transfer is starting. Every caller here follows it with
	 * startProperDownload.
	 */
	final void markNotDuplicate() {
		if(this.isActive()) {
			this.log.debug("transport.DownloadQueue", "setNotDuplicate()");
			DownloadQueue$DownloadQueuedTask task = this.queue.peek();
			if(task != null) {
				task.getCallback().onStarted();
			}
		} else {
			this.log.warning("transport.DownloadQueue", "setNotDuplicate(): inactive");
		}

	}

	public final void startProperDownload() {
		DownloadQueue$DownloadQueuedTask task = this.queue.peek();
		if(task != null) {
			this.log.debug("transport.DownloadQueue", "startProperDownload(%b)", new Object[]{Boolean.valueOf
					(false)});
			this.existenceTask = null;
			// Each item gets a new DownloadFileTask from the provider. Its attempt limit is the
			// file size, which finishCurrentItem later records as the transferred size.
			this.fileTask = this.fileTaskProvider.get();
			this.currentFileSize = task.getQuery().getSize();
			this.fileTask.setAttemptLimit(this.currentFileSize);
			task.getQuery().setForceReDownload(false);
			// A new status is only needed when no partial transfer is pending
			if(this.currentBytesTransferred == 0L) {
				this.downloadStatus = new LocalFileManagerImpl$DownloadStatus();
			}

			// If any pause reason is already set, the task is paused before download is called, so
			// resumeFor later finds it paused and resumes it.
			if(this.pauseReasons != 0) {
				this.fileTask.pause();
			}

			this.fileTask.download(task.getQuery(), this.downloadCallback, this.downloadStatus);
		} else {
			this.log.error("transport.DownloadQueue", "startProperDownload(): empty queue");
		}

	}

	private void startDownload() {
		DownloadQueue$DownloadQueuedTask task = this.queue.peek();
		if(task != null) {
			this.log.debug("transport.DownloadQueue", "> startDownload()");
			// The session is marked active before either path runs, because both callbacks ignore
			// events while it is inactive.
			this.active.set(true);
			if(this.duplicateCheckNeeded) {
				this.log.debug("transport.DownloadQueue", "> check duplicate");
				FileDetailQueryParameters params = new FileDetailQueryParameters();
				List branches = new ArrayList<>();
				// The branch is the root path (%2F is an encoded slash) followed by the
				// URL-encoded file name.
				branches.add(new Path("path=%2F" + this.converter.urlEncode(task.getQuery().getFileName())));
				params.setListOfBranches(branches);
				this.existenceTask = new FileExistenceTask(this.log, task.controller, params, task.item,
						this.existenceCallback, true);
				this.existenceTask.setLocalPath(task.getQuery().getTypeOfItem());
				// The check's result continues the flow through existenceCallback.
				this.existenceTask.execute(new Void[0]);
				this.log.debug("transport.DownloadQueue", "< check duplicate");
			} else {
				this.markNotDuplicate();
				this.startProperDownload();
			}

			this.log.debug("transport.DownloadQueue", "< startDownload()");
		} else {
			this.log.error("transport.DownloadQueue", "startDownload(): empty queue");
		}

	}

	/**
	 * Ends the head item and advances the queue. File-task timings are added only when both a task
	 * and a queued item exist. The head's full query size then counts as completed, whether or not
	 * all of it was transferred. A nonempty queue starts the next item; an empty one ends the
	 * session with the last polled callback.
	 */
	public final synchronized void finishCurrentItem() {
		DownloadQueue$DownloadQueuedTask task = null;
		this.log.debug("transport.DownloadQueue", "> finishCurrentItem() queue size: %d", new Object[]{Integer
				.valueOf(this.queue.size())});
		AbstractDownloadCallback<Path> cb = null;
		if(!this.queue.isEmpty() && this.fileTask != null) {
			this.sessionData.addRealTransferTime(this.fileTask.getActiveSeconds());
			this.sessionData.addIdleTime(this.fileTask.getPausedSeconds());
			this.sessionData.addRealUploadedSize(this.fileTask.getAttemptLimit());
		}

		this.existenceTask = null;
		this.fileTask = null;
		if(!this.queue.isEmpty()) {
			task = this.queue.poll();
			cb = task.getCallback();
			this.completedBytes += task.getQuery().getSize();
			++this.finishedCount;
			this.currentBytesTransferred = 0L;
		}

		if(!this.queue.isEmpty()) {
			this.startDownload();
		} else {
			this.log.debug("transport.DownloadQueue", "\tdownload finished");
			this.onDownloadFinished(cb);
			if(this.queuedCount > 1) {
				Appenrich.emitAppEvent("MULTI_FILE_DOWNLOAD");
			}
		}

		this.log.debug("transport.DownloadQueue", "< finishCurrentItem() queueSize=%d", new Object[]{Integer
				.valueOf(this.queue.size())});
	}

	private void onDownloadFinished(AbstractDownloadCallback<Path> callback) {
		this.log.debug("transport.DownloadQueue", "onDownloadFinished()");
		this.active.set(false);
		this.overrideFlags = 0;
		// When called from finishCurrentItem, fileTask is already null, so these timings are only
		// added when it is still set, which can happen through cancelAll.
		if(this.fileTask != null) {
			this.sessionData.addRealTransferTime(this.fileTask.getActiveSeconds());
			this.sessionData.addIdleTime(this.fileTask.getPausedSeconds());
			this.sessionData.addRealUploadedSize(this.fileTask.getAttemptLimit());
		}

		this.stopForegroundService();
		if(callback != null) {
			// A one-task session reports the size from the last progress event; larger sessions
			// report the sum of the query sizes.
			if(this.queuedCount == 1) {
				callback.onFinished(false, this.currentTotalBytes, this.queuedCount);
			} else {
				callback.onFinished(false, this.totalQueuedBytes, this.queuedCount);
			}
		}

		this.sessionData.stop();
		this.forgetServices();
		this.releaseWakeLock();
	}

	public final synchronized void putDownloadTaskInQueue(DownloadQueue$DownloadQueuedTask task, boolean asSlave) {
		this.log.debug("transport.DownloadQueue", "> putDownloadTaskInQueue(%b) queueSize=%d", new Object[]{
				Boolean.valueOf(asSlave), Integer.valueOf(this.queue.size())});
		// Tasks belonging to an already cancelled batch are dropped
		if(task != null && task.getBatchId() <= this.cancelledBatchId) {
			this.log.debug("transport.DownloadQueue", "putDownloadTaskInQueue: Rejecting task (task.batchId:%d; mCancelledBatchId:%d)",
					new Object[]{Long.valueOf(task.getBatchId()), Long.valueOf(this.cancelledBatchId)});
		} else {
			// An empty queue means no session is running, so a non-duplicate task opens a new one.
			// Counters and session data are reset, the wake lock is acquired, the foreground
			// service is started and network listeners are registered.
			if(this.queue.isEmpty() && !task.isDuplicate()) {
				this.log.debug("transport.DownloadQueue", "startNewQueue(%b)", new Object[]{Boolean.valueOf
						(asSlave)});
				this.descriptionItems.clear();
				this.queuedCount = 0;
				this.finishedCount = 0;
				this.totalQueuedBytes = 0L;
				this.completedBytes = 0L;
				this.duplicateCheckNeeded = true;
				this.overrideFlags = 0;
				this.sessionData.reset();
				this.acquireWakeLock();
				this.log.debug("transport.DownloadQueue", "startForegroundService #dlwlfs");
				Intent intent = new Intent(this.context, DownloadQueue$DownloadQueueService.class);
				this.context.startService(intent);
				if(!asSlave) {
					this.setAllowedNetworks(-1, 0);
				} else {
					this.setAllowedNetworks(2, 0);
				}

				this.listenServices();
			}

			// Uses DownloadQueuedTask.equals, so a task with an equal query is logged and dropped
			// without changing any counter.
			if(this.queue.contains(task)) {
				this.log.error("transport.DownloadQueue", "File already in pending queue, won\'t be added !!!");
			} else {
				try {
					this.queue.put(task);
				} catch (InterruptedException e) {
					this.log.error("transport.DownloadQueue", e.toString());
				}

				// A duplicate reverses one finished entry. Example: with finishedCount 3 and
				// completedBytes 300, adding a 100-byte duplicate gives 2 and 200. Finishing it
				// again in finishCurrentItem brings them back to 3 and 300.
				if(!task.isDuplicate()) {
					++this.queuedCount;
					this.totalQueuedBytes += task.getQuery().getSize();
				} else {
					--this.finishedCount;
					this.completedBytes -= task.getQuery().getSize();
				}

				// Only the first task in an empty queue starts a transfer. Later tasks wait until
				// finishCurrentItem reaches them.
				if(this.queue.size() == 1) {
					this.startDownload();
				}

				this.log.debug("transport.DownloadQueue", "< putDownloadTaskInQueue() queueSize=%d", new Object
						[]{Integer.valueOf(this.queue.size())});
			}
		}
	}

	public final synchronized void cancelAll() {
		this.log.debug("transport.DownloadQueue", "cancelAll()");
		// The latest batch id is recorded before the queue is cleared, so tasks from batches
		// issued so far are rejected if they arrive later.
		this.cancelledBatchId = this.batchCounter.get();
		this.stopForegroundService();
		if(!this.queue.isEmpty()) {
			AbstractDownloadCallback<Path> cb = this.queue.peek().getCallback();
			if(this.existenceCallback != null) {
				this.existenceCallback.cancel();
			}

			if(this.downloadCallback != null) {
				this.downloadCallback.cancel();
			}

			this.log.debug("transport.DownloadQueue", "\tbefore remove queueSize=%d", new Object[]{Integer
					.valueOf(this.queue.size())});
			// After clearing, the counters are set so that progress reads as complete.
			// completedBytes equals totalQueuedBytes and finishedCount is one less than
			// queuedCount. onDownloadFinished receives the former head's callback.
			this.queue.clear();
			this.currentBytesTransferred = 0L;
			this.completedBytes = this.totalQueuedBytes;
			this.finishedCount = this.queuedCount - 1;
			this.log.debug("transport.DownloadQueue", "\tafter remove queueSize=%d", new Object[]{Integer.valueOf
					(this.queue.size())});
			this.onDownloadFinished(cb);
		}

	}

	public final synchronized void cancelTask(String filePath) {
		this.log.debug("transport.DownloadQueue", "> cancelTask() queueSize=%d", new Object[]{Integer.valueOf
				(this.queue.size())});
		DownloadQueue$DownloadQueuedTask currentTask = this.queue.peek();
		if(currentTask != null) {
			// When the path belongs to the head item, both callbacks are cancelled and the item is
			// finished, which starts the next task.
			if(filePath.equals(currentTask.getQuery().getPath().getPath())) {
				this.log.debug("transport.DownloadQueue", "currently processing!");
				this.existenceCallback.cancel();
				this.downloadCallback.cancel();
				this.finishCurrentItem();
			} else {
				this.log.debug("transport.DownloadQueue", "NOT currently processing!");
				// For any other path, a probe task with only that path set is matched against the
				// queued tasks through DownloadQueuedTask.equals, which compares queries.
				ItemQueryDto itemToCancel = new ItemQueryDto();
				itemToCancel.setPath(new Path(filePath));
				DownloadQueue$DownloadQueuedTask taskToCancel = new DownloadQueue$DownloadQueuedTask(-1L, itemToCancel, null,
						this.fileDownloadController, currentTask.item);
				if(this.queue.contains(taskToCancel)) {
					this.log.debug("transport.DownloadQueue", "task found, remove it");
					Iterator<DownloadQueue$DownloadQueuedTask> iterator = this.queue.iterator();

					boolean found = false;
					while(!found && iterator.hasNext()) {
						DownloadQueue$DownloadQueuedTask t = iterator.next();
						if(t.equals(taskToCancel)) {
							// The removed task's size counts as completed and finishedCount rises,
							// so the progress totals still reach the queued totals.
							this.completedBytes += t.getQuery().getSize();
							found = true;
						}
					}

					this.queue.remove(taskToCancel);
					++this.finishedCount;
					this.currentBytesTransferred = 0L;
				}
			}
		}

		this.log.debug("transport.DownloadQueue", "< cancelTask() queueSize=%d", new Object[]{Integer.valueOf
				(this.queue.size())});
	}

	/**
	 * A valid local copy is treated as a duplicate with no URI.
	 */
	@Override
	public final void onValidated(int tag, DescriptionItem item, Object object) {
		this.notifyDuplicate((String)null);
		this.cacheValidator = null;
	}

	@Override
	public final void onNotValidated(DescriptionItem item, Object object) {
		this.log.debug("transport.DownloadQueue", "not duplicate, start download");
		this.markNotDuplicate();
		this.startProperDownload();
		this.cacheValidator = null;
	}

	private void acquireWakeLock() {
		this.syncUtils.acquireWakeLock(this.wakeLock, "transport.DownloadQueue");
	}

	private void releaseWakeLock() {
		this.syncUtils.releaseWakeLock(this.wakeLock, "transport.DownloadQueue");
	}

	private void stopForegroundService() {
		this.log.debug("transport.DownloadQueue", "stopForegroundService #dlwlfs");
		Intent intent = new Intent(this.context, DownloadQueue$DownloadQueueService.class);
		this.context.stopService(intent);
	}

	public final void cancel() {
		this.cancelAll();
	}

	@Override
	public final synchronized void onRoaming() {
		this.log.debug("transport.DownloadQueue", "onRoamingStart[0x%h]", new Object[]{this});
		// Roaming pauses for bit 128 unless Wi-Fi is connected or verifyNetworkPermission has set
		// that bit in overrideFlags.
		if(this.wifiStatusProvider.isWifiConnected() || (this.overrideFlags & 128) != 0) {
			this.resumeFor(128);
		} else {
			this.pauseFor(128);
		}
	}

	@Override
	public final synchronized void onNotRoaming() {
		this.log.debug("transport.DownloadQueue", "onRoamingStop[0x%h]", new Object[]{this});
		// -129 equals ~128, so this clears the roaming override and a later roaming event without
		// Wi-Fi pauses again.
		this.overrideFlags &= -129;
		this.resumeFor(128);
	}

	@Override
	public final synchronized void onBatteryLow() {
		this.log.debug("transport.DownloadQueue", "onBatteryLow[0x%h]", new Object[]{this});
		// Bit 256 in overrideFlags lets the transfer continue on low battery; onBatteryOk clears
		// it with -257, which equals ~256.
		if((this.overrideFlags & 256) != 0) {
			this.resumeFor(256);
		} else {
			this.pauseFor(256);
		}

	}

	@Override
	public final synchronized void onBatteryOk() {
		this.log.debug("transport.DownloadQueue", "onBatteryOk[0x%h]", new Object[]{this});
		this.overrideFlags &= -257;
		this.resumeFor(256);
	}

	@Override
	public final boolean shouldCheckNetworks() {
		return this.isActive();
	}

	@Override
	public final boolean pauseFor(int reason) {
		boolean wasRunning = this.pauseReasons == 0;
		this.log.debug("transport.DownloadQueue", "pause()");
		this.log.debug("transport.DownloadQueue", "doPause(0x%x), mPauseReason = 0x%x -> 0x%x", new Object[]{
				Integer.valueOf(reason), Integer.valueOf(this.pauseReasons), Integer.valueOf(this.pauseReasons |
						reason)});
		// The file task is paused only when super.pauseFor returns true and the task is not
		// already paused. The wake lock is released on every call.
		if(super.pauseFor(reason) && this.fileTask != null && !this.fileTask.isPaused()) {
			this.fileTask.pause();
		}

		this.releaseWakeLock();
		// True only when this call moved the queue from no reasons to paused.
		return wasRunning && this.pauseReasons != 0;
	}

	@Override
	public final boolean resumeFor(int reason) {
		boolean wasRunning = this.pauseReasons == 0;
		this.log.debug("transport.DownloadQueue", "resume()");
		this.log.debug("transport.DownloadQueue", "doResume(0x%x), mPauseReason = 0x%x -> 0x%x", new Object[]{
				Integer.valueOf(reason), Integer.valueOf(this.pauseReasons), Integer.valueOf(this.pauseReasons &
						~reason)});
		// When super.resumeFor returns true, work restarts at the interrupted stage. A file task
		// resumes. During a duplicate check, a finished check goes straight to the transfer and a
		// running check is left to deliver its result. Otherwise the head item starts from the
		// beginning.
		if(super.resumeFor(reason)) {
			if(this.fileTask != null) {
				if(!this.fileTask.isPaused()) {
					this.log.error("transport.DownloadQueue", "mFileTask.isPaused(): false");
				}

				this.fileTask.resume();
			} else if(this.duplicateCheckNeeded && this.existenceTask != null) {
				if(this.existenceTask.getStatus() == Status.FINISHED) {
					this.startProperDownload();
				} else {
					this.log.debug("transport.DownloadQueue", "waiting for mFileExistenceTask to finish");
				}
			} else {
				this.startDownload();
			}
		}

		// True only when this call cleared the last reason. The wake lock is acquired again only
		// while a session is active.
		boolean resumed = !wasRunning && this.pauseReasons == 0;
		if(resumed && this.isActive()) {
			this.acquireWakeLock();
		}

		return resumed;
	}

	public final void setCallback(PauseableTransport$Callback callback) {
		this.callback = callback;
	}

	/**
	 * Adds the given bits to overrideFlags and runs the matching handlers again, so a granted
	 * roaming (128) or low-battery (256) override resumes at once. Bit 2048 is resumed directly.
	 */
	public final synchronized void verifyNetworkPermission(int newFlags) {
		this.overrideFlags |= newFlags;
		if((this.overrideFlags & 128) != 0) {
			this.onRoaming();
		}

		if((this.overrideFlags & 256) != 0) {
			this.onBatteryLow();
		}

		if((this.overrideFlags & 2048) != 0) {
			this.resumeFor(2048);
		}

	}

	/**
	 * Updates the estimate before returning the shared object. It uses queuedCount minus the
	 * current queue size as the number of items done, and the current file task's active seconds
	 * as partial time.
	 */
	public final SessionTransferData getSessionTransferData() {
		long partialTransferTime = 0L;
		if(this.fileTask != null) {
			partialTransferTime = this.fileTask.getActiveSeconds();
		}

		this.sessionData.updateEstimate(this.log, this.queuedCount - this.queue.size(), this.queuedCount, this
				.currentBytesTransferred, this.completedBytes, this.totalQueuedBytes, partialTransferTime);
		return this.sessionData;
	}

	@Override
	public final void onCallStarted() {
	}

	/**
	 * The counter starts at 0, so the first id is 1; while cancelledBatchId is still 0, no batch
	 * is rejected.
	 */
	public final long nextBatchId() {
		return this.batchCounter.incrementAndGet();
	}

	public final boolean isNotCancelled(long batchId) {
		return batchId > this.cancelledBatchId;
	}
}
