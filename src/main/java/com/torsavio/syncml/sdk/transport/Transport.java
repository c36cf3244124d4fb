package com.torsavio.syncml.sdk.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request/response channel to a server. A SyncML exchange is prepare (write the request body
 * into the returned stream), then exchange (send it and read the answer), then close.
 */
public interface Transport {
    /**
     * Opens a request to the connection's URL and returns the stream the request body is written
     * to.
     */
    OutputStream prepare(ConnectionInfo connectionInfo) throws TransportException;

    /**
     * Sends the prepared request and returns the response body.
     */
    InputStream exchange() throws TransportException;

    /**
     * Sends a web-service request without body and returns the response body.
     */
    InputStream prepareAndConnect(ConnectionInfo connectionInfo) throws TransportException;

    /**
     * Sends a web-service request with the given body; the response is read with exchange.
     */
    void prepareWsgPost(ConnectionInfo connectionInfo, byte[] content) throws TransportException;

    /**
     * Releases the connection; safe to call more than once and from another thread.
     */
    void close();
}
