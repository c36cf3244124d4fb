/*
 * Callbacks for client transfer progress: start, complete, cancel and error for the whole run,
 * plus per-type item start and item complete.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

public interface ClientProgressObserver {

	void onStart();
	void onItemStart(String type);
	void onComplete();
	void onItemComplete(String type);
	void onCancel();
	void onError();

}
