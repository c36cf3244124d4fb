/*
 * Callback for a single-result operation. onSuccess gets the typed result, onError gets the
 * failure and answers with a boolean, onResult takes an untyped value, and setTask and cancel tie
 * the callback to the AsyncTask doing the work.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public interface GuiCallback<T> extends Callback<T> {

	public void onSuccess(T result);

	public boolean onError(Exception e);

	public void onResult(Object result);
	
	public void setTask(AsyncTask task); 
	
	public void cancel();
	
	@Override
	public boolean isCancelled();
	
}
