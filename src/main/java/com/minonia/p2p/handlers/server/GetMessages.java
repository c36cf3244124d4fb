/*
 * Streams message data back to the client, encrypted and labelled as JSON. A "message-type" header
 * is required. With a "content-range" header, the requested byte range of the callback's
 * attachment stream is sent. Without it, the whole item stream for that type is sent. handle
 * stores the chosen stream in a field and then calls streamResponse, which reads it, so that field
 * must be set before each call.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser;
import com.minonia.p2p.utilities.RangeParser$Range;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

public class GetMessages extends ResponseHandler {

    /**
     * Set by handle on each path that reaches streamResponse, and read only there.
     */
    private InputStream dataStream = null;

    public GetMessages(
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
        this.logging.logMessage("getMessages requested");

        String type = this.headers.get("message-type");

        if (type == null) return this.badRequest("A message-type must be supplied");

        logging.logMessage("Header type is" + type);

        try {
            // If the request is for a chunk
            if (this.headers.containsKey("content-range")) {
                // A null range means the header could not be parsed, which is answered with 416
                // Range Not Satisfiable, as is a missing attachment stream below.
                RangeParser$Range range = RangeParser.parse(this.headers.get("content-range"));

                if (range == null) {
                    return this.buildTextResponse(HttpStatus.RANGE_NOT_SATISFIABLE, "", HttpStatus.RANGE_NOT_SATISFIABLE.getDescription());
                } else {
                    this.dataStream = this.callback.getAttachmentStream();

                    if (this.dataStream == null)
                        return this.buildTextResponse(HttpStatus.RANGE_NOT_SATISFIABLE, "", HttpStatus.RANGE_NOT_SATISFIABLE.getDescription());
                    else {
                        // Only the bytes of the range are sent; an open end runs to the end of the data
                        IOUtils.skip(this.dataStream, range.getStart());
                        // The end is inclusive. For start 100 and end 199, 100 bytes are skipped
                        // and the next 100 bytes are sent.
                        if (range.getEnd() >= 0)
                            this.dataStream = new BoundedInputStream(this.dataStream, range.getEnd() - range.getStart() + 1);
                        return streamResponse();
                    }
                }
            } else {
                // Without a range the whole stream for the message type is used. If the callback
                // returns null, streamResponse answers with 204.
                this.dataStream = this.callback.getItemStream(type);

                return streamResponse();
            }
        }
        catch (Exception e) {
            // Failures, such as one from skipping, are printed and then fall through to the
            // internal error.
            e.printStackTrace();
        }

        return this.internalError();
    }

    // Returns a stream response, or no content when there is no stream
    private HttpEngine$Response streamResponse() {
        // Both whole streams and range chunks are passed through encryptInput and sent as
        // "application/json".
        if (this.dataStream == null)
            return this.buildTextResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
        else
            return this.buildStreamResponse(HttpStatus.OK, "application/json", new DataInputStream(this.encryptInput(this.dataStream)));
    }

}
