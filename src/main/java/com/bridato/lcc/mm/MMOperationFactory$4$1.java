/*
 * Parses a successful reply for the single-message operation in MMOperationFactory$4. The body is
 * read as text, parsed as JSON and, because the placeholder is a Message, converted with
 * toMessage. The result is sent to callback5 as a new RESTResponse with the original status code
 * and headers. Any failure is mapped by ThrowableMapper and reported to the same callback, and the
 * stream is closed in the finally block.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class MMOperationFactory$4$1 extends MMOperationFactory$MMRESTCallback {

    final MMOperationFactory$4 parent;

    MMOperationFactory$4$1(MMOperationFactory$4 operation, LCCCallback callback) {
        super(operation.factory5, callback);
        parent = operation;
    }

    @Override
    public final void onSuccess(RESTResponse response) {
        LCCCallback parentCallback = parent.callback5;
        // The placeholder is a Message, so the first instanceof test always succeeds and toMessage
        // is the converter used.
        MMObject object = new Message();
        InputStream in = null;
        try {
            in = response.getInputStream();
            String json = MMOperationFactory.readStream(in);
            JSONObject jsonObject = new JSONObject(json);
            MMObject mmObject;
            if (object instanceof Message) {
                mmObject = MMJSONConvertor.toMessage(jsonObject);
            } else if (object instanceof Messages) {
                mmObject = MMJSONConvertor.toMessages(jsonObject);
            } else if (object instanceof MessagesCounts) {
                mmObject = MMJSONConvertor.toMessagesCounts(jsonObject);
            } else {
                mmObject = MMJSONConvertor.toImportResults(jsonObject);
            }
            // Only the body changes; the status code and headers come from the HTTP response.
            RESTResponse parsedResponse = new RESTResponse(response.getStatusCode(), response.getHeaders(), mmObject);
            parentCallback.onResponse(new LCCResponse(parsedResponse));
        } catch (Throwable th) {
            // Reading, JSON parsing and conversion errors all reach this handler because it
            // catches Throwable.
            parentCallback.onFailure(ThrowableMapper.map(th));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
