/*
 * An immutable export result: two counts and the path of a vCard file. The missing count is
 * derived from the two counts, and a fresh read stream is opened on demand.
 */
package com.minonia.p2p.callbacks;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The exported contacts the server offers: how many were asked for, how many could be exported,
 * and the vCard file holding the exported ones.
 */
public class GetContactsInfo {

	private final int requestedCount;
	private final int availableCount;
	private final String vcfPath;

	public GetContactsInfo(int requestedCount, int availableCount, String vcfPath) {
		this.requestedCount = requestedCount;
		this.availableCount = availableCount;
		this.vcfPath = vcfPath;
	}

	/**
	 * Contacts in the vCard file.
	 */
	public int getContactCount() {
		return availableCount;
	}

	/**
	 * Contacts that could not be exported.
	 */
	public int getUnavailableCount() {
		// Clamped at zero: 10 asked and 7 exported gives 3; 5 asked and 8 exported gives 0, not
		// -3.
		return Math.max(0, requestedCount - availableCount);
	}

	/**
	 * Opens the vCard file; the caller closes the stream.
	 */
	public DataInputStream getStream() throws IOException {
		return new DataInputStream(new BufferedInputStream(new FileInputStream(vcfPath)));
	}
}
