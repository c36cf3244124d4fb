/*
 * Handles a request for a chunk of an item's content. It checks that an id parameter and a
 * content-range header are present, parses the range, then builds a ChunkedRequest and calls the
 * callback's getChunkedResponse. Missing input yields a 400, and every other path, including any
 * exception, ends in a 500 from internalError.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.utilities.RangeParser;
import com.minonia.p2p.utilities.RangeParser$Range;

import java.util.Map;

public class GetItemContentChunked extends ResponseHandler {
    public GetItemContentChunked(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers, Map<String, String> params) {
        super(logging, configuration, callback, token, encryption, headers, params);
    }

    @Override
    public final HttpEngine$Response handle() {
        logging.logMessage(GetItemContentChunked.class.getSimpleName());

        try {
            if (!this.params.containsKey("id")) {
                return this.badRequest("ID must be specified");
            }

            // A missing header and a header that RangeParser cannot parse both leave range null,
            // so both reach the same 400 below.
            RangeParser$Range range = this.headers.containsKey("content-range") ? RangeParser.parse(this.headers.get("content-range")) : null;

            if (range == null) {
                // The example range in the message comes from the toString of a Range from 1 to
                // 100, so the text follows whatever format Range prints.
                return this.badRequest("Range must be specified in the format" + (new RangeParser$Range(1L, 100L)).toString());
            } else {
                String itemId = this.params.get("id");

                new ChunkedRequest(range, itemId);
                this.callback.getChunkedResponse();

                // Even a valid request ends with an internal error response
                return this.internalError();
            }
        }
        catch (Exception e) {
            logging.logError(GetItemContentChunked.class.getSimpleName(), e);
            return this.internalError();
        }
    }
}
