/*
 * Parses a successful reply for the import operation in MMOperationFactory$7. The body is read as
 * text, parsed as JSON, and converted according to the type of an ImportResults placeholder. The
 * converted model goes to callback8 inside a new RESTResponse that keeps the original status code
 * and headers. Any failure along the way is mapped by ThrowableMapper and reported to the same
 * callback, and the body stream is closed in the finally block.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class MMOperationFactory$7$1 extends MMOperationFactory$MMRESTCallback {

    final MMOperationFactory$7 parent;

    MMOperationFactory$7$1(MMOperationFactory$7 operation, LCCCallback callback) {
        super(operation.factory8, callback);
        parent = operation;
    }

    @Override
    public final void onSuccess(RESTResponse response) {
        LCCCallback parentCallback = parent.callback8;
        // The converter is picked only from this placeholder's type. It is tested against Message,
        // Messages and MessagesCounts first, and toImportResults is the fallback branch.
        MMObject object = new ImportResults();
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
            // The raw body is replaced by the model; status and headers are kept from the HTTP
            // response.
            RESTResponse parsedResponse = new RESTResponse(response.getStatusCode(), response.getHeaders(), mmObject);
            parentCallback.onResponse(new LCCResponse(parsedResponse));
        } catch (Throwable th) {
            // Catching Throwable also covers malformed JSON and converter exceptions.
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
