/*
 * Streams the callback's chunk stream as JSON, passed through encryptInput and wrapped in a
 * DataInputStream. A null stream gives a 204 with the text Not found, and an exception while
 * building the response is logged and gives a 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetVCards extends ResponseHandler {

    public GetVCards(
                ILogging logging,
                IConfiguration configuration,
                IServerCallback callback,
                String token,
                Encryption encryption,
                Map<String, String> headers) {

        // Passes null params, so this handler has only headers to read.
        super(logging,
                configuration,
                callback,
                token,
                encryption,
                headers,
                null);
    }

    @Override
    public final HttpEngine$Response handle() {
        logging.logMessage("getVCards requested");

        // getChunkStream is called before the try, so an exception from it propagates out of
        // handle rather than becoming a 500.
        InputStream input = this.callback.getChunkStream();
        if (input == null) return this.buildTextResponse(HttpStatus.NO_CONTENT, "", "Not found");
        try
        {
            return this.buildStreamResponse(HttpStatus.OK, "application/json", new DataInputStream(this.encryptInput(input)));
        }
        catch (Exception e)
        {
            this.logging.logException(e);
        }

        return this.internalError();
    }
}
