/*
 * Reports whether this side is ready. handle asks callback.isAvailable and answers with the
 * SERVICE_READY code and the text Ready when it is true. When it is false, the reply is
 * MULTI_STATUS with the text Not Ready. An exception from the callback is logged and becomes an
 * internal error response.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetGlobalStatus extends ResponseHandler {

    public GetGlobalStatus(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers, Map<String, String> params) {
        super(logging, configuration, serverCallback, uri, encryption, headers, params);
    }

    @Override
    public final HttpEngine$Response handle() {
        logging.logMessage("getGlobalStatus requested");
        HttpEngine$Response response;
        try {
            boolean ready = callback.isAvailable();
            // Only the status code tells the two outcomes apart, so a client must compare it
            // against SERVICE_READY rather than just check for success.
            if (ready)
                response = buildTextResponse(HttpStatus.SERVICE_READY, "", "Ready");
            else
                response = buildTextResponse(HttpStatus.MULTI_STATUS, "", "Not Ready");
        } catch (Exception e) {
            // This goes through the logging interface, unlike the handlers that print stack
            // traces.
            logging.logException(e);
            response = internalError();
        }
        return response;
    }
}
