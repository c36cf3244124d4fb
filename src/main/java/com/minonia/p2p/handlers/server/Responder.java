/*
 * A handler built without headers or params whose handle always returns null instead of a
 * response, so handle, and authorizeAndHandle once authorized, yield null.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;

public class Responder extends ResponseHandler {

    public Responder(
                ILogging logging,
                IConfiguration configuration,
                IServerCallback callback,
                String token,
                Encryption encryption) {

        super(logging,
                configuration,
                callback,
                token,
                encryption,
                null);
    }

    @Override
    public final HttpEngine$Response handle() {
        return null;
    }
}
