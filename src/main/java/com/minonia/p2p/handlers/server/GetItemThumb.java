/*
 * Serves one item's content as an HTTP response, looked up through the server callback by the "id"
 * request parameter. A missing id gives a bad request, and a stream gives an OK stream response. A
 * stored error or a null content object is logged and turned into an internal error, and content
 * with neither stream nor error gives no content.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetItemThumb extends GetItemContent {

    public GetItemThumb(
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

        try {
            logging.logMessage("GetItemThumb requested");

            Content content;

            if (this.params.containsKey("id")) {
                content = this.callback.getContent(this.params.get("id"));

                // A null content object goes to the catch block below, so the client gets an
                // internal error, not "Not found".
                if (content == null) throw new Exception("Content object is null");

                // The stream is checked before the error, so content carrying both is still
                // served. The content's text fills the content-type slot, which GetItems fills
                // with "application/json".
                if (content.getStream() != null)
                    return this.buildStreamResponse(HttpStatus.OK, content.getText(), content.getStream());
                else if (content.getError() != null)
                    throw content.getError();
                else
                    return this.buildTextResponse(HttpStatus.NO_CONTENT, "", "Not found");
            } else {
                return this.badRequest("id must be specified");
            }
        } catch (Exception e) {
            logging.logException(e);
            return this.internalError();
        }
    }
}
