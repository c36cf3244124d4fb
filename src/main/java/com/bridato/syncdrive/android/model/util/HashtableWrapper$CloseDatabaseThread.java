/*
 * Runs a looper thread that closes the hashtable database after 5 seconds of inactivity. run()
 * creates the handler on this thread and posts the delayed message. The wrapper later cancels or
 * reposts that message through getHandler(), which returns null until run() has set it.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.Handler;
import android.os.Looper;

class HashtableWrapper$CloseDatabaseThread extends Thread {
	public Handler handler = null;
	private final HashtableWrapper$HashtableHandlerDelegate handlerDelegate;
	private final Log log;
	
	public HashtableWrapper$CloseDatabaseThread(HashtableWrapper$HashtableHandlerDelegate handlerDelegate, Log log) {
		this.handlerDelegate = handlerDelegate;
		this.log = log;
	}
	
	@Override
	public void run() {
		log.debug("CloseDatabaseThread", "run() beg #hswr");		
		Looper.prepare();
		handler = new HashtableWrapper$CloseDatabaseThread$CloseDatabaseHandler(handlerDelegate, log);
		// the database is closed after 5 seconds unless the timeout is restarted
		handler.sendEmptyMessageDelayed(0, 5000);
		Looper.loop();
		log.debug("CloseDatabaseThread", "run() end #hswr");		
	}

	public final Handler getHandler() {
		return handler;
	}
}
