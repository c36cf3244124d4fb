/*
 * Adapts a file-fetch reply for the caller. A response whose object is a single File model is
 * wrapped into a new Files container, and any other response is passed on as a plain LCCResponse
 * built from the REST response.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.Files;
import com.bridato.rest.RESTResponse;

class DVOperationFactory$14$1 extends DVOperationFactory$DVRESTCallback {
    final DVOperationFactory$14 outer;

    DVOperationFactory$14$1(DVOperationFactory$14 o, LCCCallback callback) {
        super(o.factory, callback);
        outer = o;
    }

    @Override
    public final void handleResponse(RESTResponse response) {
        Object restObj = response.getObject();
        if (restObj instanceof com.bridato.lcc.dv.model.File) {
            Files folder = new Files();
            // Stored under the "file" key; the status code and headers are copied from the REST
            // response, and the last LCCResponse argument is null.
            folder.addValue("file",
                    response.getObject());
            callback.onResponse(new LCCResponse(response.getStatusCode(),
                    response.getHeaders(),
                    folder, null));
        } else {
            callback.onResponse(new LCCResponse(response));
        }
    }
}
