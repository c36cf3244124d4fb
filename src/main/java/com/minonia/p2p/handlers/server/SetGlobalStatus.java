/*
 * Sets a global status taken from the status header, which must hold a JSON object that
 * Status.fromJson can read, and answers 202 with Success once the callback accepts it.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

import org.json.JSONObject;

public class SetGlobalStatus extends ResponseHandler {

    public SetGlobalStatus(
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

        try {
            logging.logMessage("setGlobalStatus posted");

            if (this.headers.containsKey("status")) {

                String statusWrapper = this.headers.get("status");

                try {
                    // Invalid JSON, a failing fromJson and a failing setStatus are all swallowed,
                    // so each gets the same 400 as a missing header rather than a 500.
                    this.callback.setStatus(Status.fromJson(new JSONObject(statusWrapper)));

                    return this.buildTextResponse(HttpStatus.ACCEPTED, "", "Success");
                } catch (Exception ignored) {
                }
            }
        }
        catch (Exception e) {

        }

        return this.badRequest("A status must be specified");
    }
}
