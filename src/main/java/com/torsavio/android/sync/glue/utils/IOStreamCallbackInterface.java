package com.torsavio.android.sync.glue.utils;

/**
 * Lets the stream wrappers ask the transport about the network after an I/O failure.
 */
public interface IOStreamCallbackInterface {

	/**
	 * @return true while the mobile data connection is up
	 */
	boolean checkMobileNetwork();
}
