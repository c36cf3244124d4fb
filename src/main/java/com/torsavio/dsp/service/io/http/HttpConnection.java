package com.torsavio.dsp.service.io.http;

import com.torsavio.dsp.service.io.StreamConnection;

/**
 * The {@code HttpConnection} interface represents an HTTP connection.
 *
 */
public interface HttpConnection extends StreamConnection {
} // End of HttpConnection interface.
