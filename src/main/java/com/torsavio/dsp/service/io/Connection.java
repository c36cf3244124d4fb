package com.torsavio.dsp.service.io;

/**
 * The Connection is the generic interface where to specialize each
 * byte-based connection, such as the HttpConnection.
 *
 *
 */
public interface Connection {
}
