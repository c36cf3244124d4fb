/*
 * Offers the hashtable as a singleton. Each database operation locks on the handler, cancels the
 * pending close, opens the database if needed, makes one handler call and then restarts the
 * 5-second close timer. Exceptions from the handler are caught and turned into a failure result,
 * so callers get false, -1 or null instead. The close thread's handler closes the database under
 * the same lock, so a close cannot run in the middle of an operation.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.os.Handler;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncPreferences;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HashtableWrapper {
	
	private final Log log;

	private final HashtableWrapper$HashtableHandlerDelegate handler;

	/**
	 * Replaced by a new thread whenever the previous one has quit after closing the database.
	 */
	private HashtableWrapper$CloseDatabaseThread closeThread = null;
	
	@Inject
	public HashtableWrapper(Context context, Log log, LocalDescriptionHelper localDescHelper, SyncPreferences preferences) {
		this.log = log;
		handler = new HashtableWrapper$HashtableHandlerDelegate(context, localDescHelper, log, preferences);
	}
	
	/**
	 * Returns true when the insert produced a row id, and false for a duplicate hash or any
	 * failure.
	 */
	public final boolean addItem(DescriptionItem item) {
		synchronized (handler) {
			log.debug("HashtableWrapper", "insertItemHash(di:%s) #hswr", item);
			stopTimeout();
			boolean res = true;
			try {
				handler.openDatabase();
				res = (handler.insertItemHash(item) != -1);
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}
			startTimeout();
			return res;
		}
	}
	
	public final boolean containsItem(DescriptionItem item) {
		synchronized (handler) {
			log.debug("HashtableWrapper", "containsItem(di:%s) #hswr", item);
			stopTimeout();
			boolean res = false;

			try {
				handler.openDatabase();
				res = handler.containsHash(item);
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}
			startTimeout();
			return res;
		}
	}

	/**
	 * Returns -1 when the file is missing, its hash is already stored, or an error occurs.
	 */
	public final long insertHash(String localFilePath) {
		synchronized (handler) {
			log.debug("HashtableWrapper", "insertItemHash(%s) #hswr", localFilePath);
			stopTimeout();
			long res = -1;

			try {
				handler.openDatabase();
				res = handler.insertFileHash(localFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				res = -1;
			}
			startTimeout();
			return res;
		}
	}
	
	/**
	 * Returns null on cancellation, for null or empty input, or on an exception; returns an empty
	 * list when every item is already known.
	 */
	public final List<DescriptionItem> compareWithHashtable(List<DescriptionItem> listOfNewItems) {
		synchronized (handler) {
			log.debug("HashtableWrapper", "compareLocalListWithHashtable(..) #hswr");
			stopTimeout();
			List<DescriptionItem> res = null;
			try {
				handler.openDatabase();
				res = handler.filterNewItems(listOfNewItems);
			} catch (Exception e) {
				e.printStackTrace();
				res = null;
			}
			startTimeout();
			return res;
		}
	}

	/**
	 * Not synchronized, so the flag can be set while another thread holds the lock inside
	 * filterNewItems.
	 */
	public final void setCancelledByUser(boolean cancelled) {
		log.debug("HashtableWrapper", "setIsCancelledByUser(%b) #hswr", cancelled);
		handler.setCancelled(cancelled);
	}
	
	public final void clearDb() {
		synchronized (handler) {
			log.debug("HashtableWrapper", "clearDb() #hswr");
			stopTimeout();
			try {
				handler.openDatabase();
				handler.clearDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			startTimeout();
		}
	}
	
	/**
	 * If the thread is alive and has its handler, drops the pending close and posts a new one 5
	 * seconds out. Otherwise it starts a new thread, and that thread posts its own close message.
	 */
	private void startTimeout() {
		// restart the close timer, or start a new close thread
		log.debug("HashtableWrapper", "startTimeout() #hswr");
		if ((closeThread != null) && closeThread.isAlive()) {
			Handler h = closeThread.getHandler();
			if (h != null) {
				h.removeMessages(0);
				h.sendEmptyMessageDelayed(0, 5000);
			}
		} else {
			log.debug("HashtableWrapper", "Creating new CloseDatabaseThread #hswr");
			closeThread = new HashtableWrapper$CloseDatabaseThread(handler, log);
			closeThread.start();
		}
	}
	
	/**
	 * Drops the pending close message so the database stays open while the operation runs.
	 */
	private void stopTimeout() {
		log.debug("HashtableWrapper", "stopTimeout() #hswr");
		if ((closeThread != null) && closeThread.isAlive()) {
			Handler h = closeThread.getHandler();
			if (h != null) {
				h.removeMessages(0);
			}
		} else {
			log.debug("HashtableWrapper", "stopTimeout():thread is not alive or null #hswr");
		}
	}
}
