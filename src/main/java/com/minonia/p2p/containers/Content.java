/*
 * Carries the result of a content lookup; the only public constructor takes an exception, which
 * getError returns.
 */
package com.minonia.p2p.containers;

import java.io.InputStream;

public class Content {
	private final InputStream stream;
	private final String text;
	private final Exception error;
	
	private Content(final InputStream stream, final String text, final Exception error) {
		this.stream = null;
		this.text = null;
		this.error = error;
	}

	public Content(final Exception error) {
		this(null, null, error);
	}
	
	public final InputStream getStream() {
		return stream;
	}

	public final String getText() {
		return text;
	}

	public final Exception getError() {
		return error;
	}
	
}
