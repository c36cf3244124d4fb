/*
 * Adapts an Apache HTTP response to the platform's HttpResponse, copying headers into KeyValuePair
 * pairs and opening the body lazily. The stream is cached, so repeated getContent calls return the
 * same one, wrapped in a GZIPInputStream when Content-Encoding asks for it. release closes the
 * stream and forgets it.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.HttpResponse;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;

class AndroidHttpResponse implements HttpResponse {
	private org.apache.http.HttpResponse response;
	/**
	 * Null until the first getContent call and again after release; it stays null when the
	 * response has no entity.
	 */
	private InputStream content;

	public AndroidHttpResponse(org.apache.http.HttpResponse response) {
		this.response = response;
	}

	@Override
	public final int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	@Override
	public final KeyValuePair[] getHeaders() {
		Header[] all = response.getAllHeaders();
		KeyValuePair[] headers = new KeyValuePair[all.length];
		
		for (int i = 0; i < all.length; i++) {
			headers[i] = new KeyValuePair(all[i].getName(), all[i].getValue());
		}
		
		return headers;
	}

	@Override
	public final InputStream getContent() throws IOException {
		// Both "gzip" and the "x-gzip" asked for in requests are unwrapped.
		Header h = response.getFirstHeader("Content-Encoding");
		
		if ((content == null) && (response.getEntity() != null)) {
			content = response.getEntity().getContent();

			if ((h != null) && ("gzip".equalsIgnoreCase(h.getValue()) || "x-gzip".equalsIgnoreCase(h.getValue()))) {
				content = new GZIPInputStream(content);
			}
		}
		
		return content;
	}
	
	/**
	 * Close errors are swallowed, and a second call is harmless because the field is cleared.
	 */
	public final void release() {
		if (content != null) {
			try {
				content.close();
			} catch (IOException ignored) {
			} finally {
				content = null;
			}
		}
	}

}
