/*
 * Asks the callback for raw content when a type parameter is present and answers 204 with the
 * status's description. Without the parameter it answers 400, and an exception from the callback
 * is ignored and gives a 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetRawContent extends ResponseHandler {

    public GetRawContent(
                ILogging logging,
                IConfiguration configuration,
                IServerCallback callback,
                String token,
                Encryption encryption,
                Map<String, String> headers,
                Map<String, String> formData) {

        super(logging,
                configuration,
                callback,
                token,
                encryption,
                headers,
                formData);
    }

    @Override
    public final HttpEngine$Response handle() {

        if (this.params.containsKey("type")) {
            try {
                this.params.get("type");
                // The raw content is requested but never sent back
                this.callback.getRawContent();

                // The 204 is built only after getRawContent returns normally, so a callback
                // failure skips it and falls through to the 500.
                return this.buildTextResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            }
            catch (Exception ignored) {
            }

            return this.internalError();
        } else {
            return this.badRequest("A type must be specified as a parameter");
        }
    }
}
