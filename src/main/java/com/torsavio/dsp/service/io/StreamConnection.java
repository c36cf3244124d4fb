package com.torsavio.dsp.service.io;

/**
 * The {@code StreamConnection} interface marks stream based connections.
 *
 */
public interface StreamConnection extends Connection {
} // End of StreamConnection interface.
