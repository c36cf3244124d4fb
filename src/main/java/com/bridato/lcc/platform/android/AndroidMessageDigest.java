/*
 * Wraps a JDK MessageDigest, and an unknown algorithm name surfaces as a RuntimeException at
 * construction. clone copies the running state, so a partial hash can be finished in two different
 * ways.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.MessageDigest;

import java.security.NoSuchAlgorithmException;

class AndroidMessageDigest implements MessageDigest {
	private java.security.MessageDigest md;

	public AndroidMessageDigest(String algorithm) {
		try {
			this.md = java.security.MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Used by clone to wrap the copied JDK digest.
	 */
	private AndroidMessageDigest(java.security.MessageDigest md) {
		this.md = md;
	}

	@Override
	public final void update(byte[] buffer, int aStart, int aLength) {
		md.update(buffer, aStart, aLength);
	}

	@Override
	public final byte[] digest() {
		return md.digest();
	}

	@Override
	public final void reset() {
		md.reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new AndroidMessageDigest((java.security.MessageDigest) md.clone());
	}

}
