/*
 * Answers a ping with a body of the requested number of zero bytes, passed through encryptInput
 * and buffered. The length parameter must parse as an int greater than zero, and any other parsed
 * value, or no parameter at all, gets a 400.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

public class GetPing extends ResponseHandler {

    public GetPing(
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
        this.logging.logMessage("getPing requested");

        if (this.params.containsKey("length")) {
            // parseInt runs outside any try, so a non-numeric length throws NumberFormatException
            // out of handle rather than giving the 400.
            int length = Integer.parseInt(this.params.get("length"));

            if (length > 0 && length <= Integer.MAX_VALUE) {
                return this.buildStreamResponse(HttpStatus.OK, "", new BufferedInputStream(encryptInput(zeroStream(length))));
            }
        }

        return this.badRequest("length" + " must be between 1 and " + Integer.MAX_VALUE);
    }

    // Produces the requested number of zero bytes as they are read
    private static InputStream zeroStream(final long length) {
        // The stream holds no buffer and only counts down remaining, so memory stays constant
        // however large the length.
        return new InputStream() {
            private long remaining = length;

            @Override
            public int read() {
                if (remaining <= 0) return -1;
                remaining--;
                return 0;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (len == 0) return 0;
                if (remaining <= 0) return -1;
                // The min is taken in long and never exceeds len, so the cast back to int cannot
                // overflow. For a length of 10 read in 8-byte blocks, the reads return 8, then 2,
                // then -1.
                int count = (int) Math.min(len, remaining);
                Arrays.fill(b, off, off + count, (byte) 0);
                remaining -= count;
                return count;
            }
        };
    }
}
