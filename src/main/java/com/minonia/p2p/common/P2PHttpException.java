/*
 * P2PException that also carries an HTTP response code.
 */
package com.minonia.p2p.common;

public class P2PHttpException extends P2PException {

	int responseCode;
	
	public P2PHttpException(int responseCode, String message) {
		super(message);
		this.responseCode = responseCode;
	}

    /**
     * Uses response code 0 when no code is given.
     */
    public P2PHttpException(String message) {
        this(0,message);
    }

	
	public int getResponseCode() {
		return responseCode;
	}

}
