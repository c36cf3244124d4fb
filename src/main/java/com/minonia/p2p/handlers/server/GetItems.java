/*
 * Returns the server callback's item collection, built from the request headers, to the client as
 * indented JSON. The "limit" parameter, if present, must parse as an integer or the request gets a
 * bad request. A null collection is reported as not ready. Any failure while serialising or
 * buffering ends in an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONObject;

public class GetItems extends ResponseHandler {

    public GetItems(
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
        logging.logMessage("getMediaItems requested");

        if (this.params.containsKey("limit")) {
            try {
                // Only whether "limit" parses is checked here: "10" passes and "ten" returns a bad
                // request.
                Integer.parseInt(this.params.get("limit"));
            } catch (NumberFormatException e) {
                return this.badRequest("limit must be a number");
            }
        }
        if (this.params.containsKey("refresh"))
            Boolean.parseBoolean(this.params.get("refresh"));

        // A null collection means it is not ready yet
        ItemCollection itemCollection = this.callback.getItemCollection(this.headers);

        // A collection that is not ready is answered with 207 Multi-Status and a text body instead
        // of an error status.
        if (itemCollection == null) return this.buildTextResponse(HttpStatus.MULTI_STATUS, "", "The collection is not ready");

        try {
            JSONHelper helper = new JSONHelper();
            JSONObject payload = helper.toJson(itemCollection);

            // toString(1) indents each nesting level by one space. getBytes() uses the platform
            // default charset.
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    payload.toString(1).getBytes());

            return this.buildStreamResponse(HttpStatus.OK, "application/json", this.bufferStream(stream));
        }
        catch (Exception e) {

            // Exceptions are only printed to standard error, so control falls through to the
            // internal error below.
            e.printStackTrace();
        }

        return this.internalError();
    }
}
