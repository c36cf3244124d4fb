/*
 * Streams a single binary body obtained from the callback's getThumbStream, passing it through
 * bufferStream so it is wrapped by encryptInput and buffered. A null stream gives a 204 with the
 * status's own description, and any exception is dropped silently and answered with a 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

public class GetMessageAttachments extends ResponseHandler {

    public GetMessageAttachments(
                ILogging logging,
                IConfiguration configuration,
                IServerCallback callback,
                String token,
                Encryption encryption,
                Map<String, String> headers) {

        super(logging,
                configuration,
                callback,
                token,
                encryption,
                headers);
    }

    @Override
    public final HttpEngine$Response handle() {
        logging.logMessage("getMessageAttachments requested");

        try {
            // This handler uses the six-argument constructor, so params is null and must not be
            // read here.
            InputStream stream = this.callback.getThumbStream();

            if (stream == null)
                return this.buildTextResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            else
                return this.buildStreamResponse(HttpStatus.OK, "application/octet-stream", this.bufferStream(stream));
        }
        catch (Exception e) {
        }

        return this.internalError();
    }
}
