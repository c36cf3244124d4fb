/*
 * Root callback type that gives every callback a cancellation check; the type parameter is unused
 * here and carries the result type in sub-interfaces.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

public interface Callback<T> {
	
	public boolean isCancelled();
}
