/*
 * Base for the server handlers. It holds the request headers, params and callback, checks a token
 * before dispatching to the subclass's handle, and builds every response through one of two
 * builders that stamp the same common headers onto it. Helpers give 400 and 500 responses and wrap
 * outgoing streams with encryptInput and buffering. The shown subclasses build responses only
 * through these builders, so the common headers reach every response.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public abstract class ResponseHandler extends BaseHandler {

    /**
     * Headers and params are null when a subclass passes null, as GetVCards does for params and
     * Responder does for both.
     */
    final Map<String,String> headers;
    final Map<String,String> params;
    final IServerCallback callback;

    ResponseHandler(
                            ILogging logging,
                            IConfiguration configuration,
                            IServerCallback callback,
                            String token,
                            Encryption encryption,
                            Map<String, String> headers) {

        // Delegates with null params, for handlers that read only headers.
        this(logging, configuration, callback, token, encryption, headers, null);
    }

    ResponseHandler(
                            ILogging logging,
                            IConfiguration configuration,
                            IServerCallback callback,
                            String token,
                            Encryption encryption,
                            Map<String, String> headers,
                            Map<String, String> params) {

        super(logging, configuration, token, encryption);

        this.configuration = configuration;
        this.callback = callback;
        this.headers = headers;
        this.params = params;
    }

    /**
     * ApiVersion is always set. os, client-identifier and user-agent are added only when the
     * instance identity exists and the value is known or non-null.
     */
    private void applyCommonHeaders(HttpEngine$Response response) {
        response.setHeader("ApiVersion", this.configuration.getVersion());
        if (this.configuration.getInstanceIdentity() != null) {
            if (this.configuration.getInstanceIdentity().getOs() != Os.unknown)
                response.setHeader("os", this.configuration.getInstanceIdentity().getOs().toString());
            if (this.configuration.getInstanceIdentity().getClientIdentifier() != null)
                response.setHeader("client-identifier", this.configuration.getInstanceIdentity().getClientIdentifier());
            if (this.configuration.getInstanceIdentity().getUserAgent() != null)
                response.setHeader("user-agent", this.configuration.getInstanceIdentity().getUserAgent());
        }
    }

    final HttpEngine$Response buildTextResponse(HttpStatus status, String messageType, String message) {
        HttpEngine$Response response = new HttpEngine$Response(status, messageType, message);
        this.applyCommonHeaders(response);
        return response;
    }

    final HttpEngine$Response buildStreamResponse(HttpStatus status, String messageType, InputStream stream) {
        HttpEngine$Response response = new HttpEngine$Response(status, messageType, stream);
        this.applyCommonHeaders(response);
        return response;
    }

    public final HttpEngine$Response badRequest(String errorMessage) {
        return this.buildTextResponse(HttpStatus.BAD_REQUEST, "", errorMessage);
    }

    public final HttpEngine$Response internalError() {
        return this.buildTextResponse(HttpStatus.INTERNAL_ERROR, "", "Internal server error");
    }

    public HttpEngine$Response authorizeAndHandle() {

        // A null token disables the check, so every request is handled. Otherwise the request's
        // token header must equal the configured token exactly.
        boolean authorized = this.token == null;

        // Check credentials in headers
        if (!authorized) {
            if (this.headers.containsKey("token") && this.headers.get("token").equals(this.token))
                authorized = true;
        }

        // On rejection the callback is cancelled before the 401 is built, so the subclass's handle
        // never runs.
        if (!authorized) this.callback.cancel();

        if (authorized)
            return this.handle();
        else
            return this.buildTextResponse(HttpStatus.UNAUTHORIZED, "", "Unauthorized");
    }

    public abstract HttpEngine$Response handle();

    protected final InputStream openFileStream(String fileName) throws FileNotFoundException {
        return this.bufferStream(new FileInputStream(fileName));
    }

    /**
     * Every stream goes through encryptInput before buffering, so the buffer wraps the stream
     * encryptInput returns. openFileStream relies on this for files.
     */
    protected final InputStream bufferStream(InputStream inputStream) {
        this.configuration.isEnabled();

        return new BufferedInputStream(this.encryptInput(inputStream));
    }

}
