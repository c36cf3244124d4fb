/*
 * Checked exception that AppenrichHttpClient.execute wraps around any failure while building,
 * sending or reading a request.
 */
package com.welmerix.appenrich.android.sdk.sync.http;

/**
 * Thrown when performed Http Request or http operation failed.
 * 
 * 
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 371505591671894929L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Exception exception) {
		super(exception);
	}

}
