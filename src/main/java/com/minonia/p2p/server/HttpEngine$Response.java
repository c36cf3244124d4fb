/*
 * Collects a status, a body and headers, then toNanoResponse() turns them into a NanoHTTPD reply:
 * no body for 204, chunked for a stream, fixed length for text. The headers are copied on in the
 * order they were first set.
 */
package com.minonia.p2p.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reply of the engine: a status, a MIME type and either a text or a stream. Streams are sent
 * with chunked transfer as they are read, so large files never sit in memory.
 */
public class HttpEngine$Response {

	private final HttpStatus status;
	private final String mimeType;
	private final String text;
	private final InputStream data;
	/**
	 * LinkedHashMap keeps the order in which header names were first set.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpEngine$Response(HttpStatus status, String mimeType, String text) {
		this.status = status;
		this.mimeType = mimeType;
		this.text = text;
		this.data = null;
	}

	public HttpEngine$Response(HttpStatus status, String mimeType, InputStream data) {
		this.status = status;
		this.mimeType = mimeType;
		this.text = null;
		this.data = data;
	}

	/**
	 * Replaces any value the header had.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Adds a value to the header, after any it had (comma separated, as HTTP lists are).
	 */
	public void addHeader(String name, String value) {
		String current = headers.get(name);
		// Example: adding "gzip" then "br" to one header gives "gzip, br".
		headers.put(name, current == null ? value : current + ", " + value);
	}

	final NanoHTTPD.Response toNanoResponse() {
		NanoHTTPD.Response response;
		if (status == HttpStatus.NO_CONTENT) {
			// HTTP allows no body on 204; one would be read as the start of the next reply
			response = NanoHTTPD.newFixedLengthResponse(status, mimeType, null);
			// The stream is not handed to NanoHTTPD on this branch, so it is closed now; close
			// failures are swallowed.
			closeQuietly(data);
		} else if (data != null) {
			response = NanoHTTPD.newChunkedResponse(status, mimeType, data);
		} else {
			// The text constructor leaves data null, so this branch serves it; a null text is
			// passed on as is.
			response = NanoHTTPD.newFixedLengthResponse(status, mimeType, text);
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			response.addHeader(header.getKey(), header.getValue());
		}
		return response;
	}

	private static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
	}
}
