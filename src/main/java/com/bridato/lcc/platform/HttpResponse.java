/*
 * Gives read access to a finished response: its status code, its headers and its body stream.
 */
package com.bridato.lcc.platform;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse {

    int getStatusCode();

    KeyValuePair[] getHeaders();

    /**
     * The body, or null when the response has none.
     */
    InputStream getContent() throws IOException;
}
