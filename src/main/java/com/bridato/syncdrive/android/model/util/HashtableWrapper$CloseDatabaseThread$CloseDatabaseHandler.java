/*
 * Handles the delayed close message on the close thread's looper. It closes the shared database
 * under the same lock the wrapper's operations take, then quits the looper so the thread ends.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.Handler;
import android.os.Message;

class HashtableWrapper$CloseDatabaseThread$CloseDatabaseHandler extends Handler {
	private final HashtableWrapper$HashtableHandlerDelegate handler;
	private final Log log;

	public HashtableWrapper$CloseDatabaseThread$CloseDatabaseHandler(HashtableWrapper$HashtableHandlerDelegate handler, Log log) {
		this.log = log;
		this.handler = handler;
	}

	@Override public void handleMessage(Message msg) {
		log.debug("CloseDatabaseHandler", "Closing database #hswr");
		synchronized (handler) {
			handler.closeDatabase();
		}
		log.debug("CloseDatabaseHandler", "Exiting looper #hswr");
		getLooper().quit();
	}
}
