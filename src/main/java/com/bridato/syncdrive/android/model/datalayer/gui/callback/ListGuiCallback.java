/*
 * Callback for list loads. The typed result arrives through onResult, failures come through
 * onError with no return value, and setTask and cancel link the callback to the loading task.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public interface ListGuiCallback<T> extends Callback<T> {

	public void onError(Exception e);

	public void onResult(T result);
	
	public void setTask(AsyncTask<?, ?, ?> task); 
	
	public void cancel();
	
}
