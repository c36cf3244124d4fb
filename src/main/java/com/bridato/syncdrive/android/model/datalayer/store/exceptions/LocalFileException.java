/*
 * Checked exception carrying a code and a text, which getMessage joins into one string in place of
 * the superclass message.
 */
package com.bridato.syncdrive.android.model.datalayer.store.exceptions;

public class LocalFileException extends Exception {
	private String mCode;
	private String mMessage;

	public LocalFileException(String code, String message) {
		mCode = code;
		mMessage = message;
	}

	@Override
	public String getMessage() {
		return "Abnormal situation Code " + mCode + "/ " + mMessage;
	}
}
