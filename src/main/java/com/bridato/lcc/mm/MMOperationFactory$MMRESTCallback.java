/*
 * Adapts REST results to an LCC callback. A success is wrapped in an LCCResponse, and a failure is
 * translated through ThrowableMapper. For a RESTException whose Content-Type starts with the
 * factory's first content type, the error body is parsed into an Errors model carried in a new
 * RESTException. Any other REST failure keeps the raw body stream in the new exception. Subclasses
 * override onSuccess to parse bodies, while onFailure is final so every operation shares this
 * error path.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class MMOperationFactory$MMRESTCallback implements RESTCallback {

    final MMOperationFactory factory;

    protected LCCCallback callback;

    public MMOperationFactory$MMRESTCallback(MMOperationFactory factory, LCCCallback resultCallback) {
        this.factory = factory;
        this.callback = resultCallback;
    }

    @Override
    public void onSuccess(RESTResponse response) {
        // The base success path passes the response through untouched, which the delete and purge
        // operations rely on.
        LCCResponse resp = new LCCResponse(response);
        callback.onResponse(resp);
    }

    @Override
    public final void onFailure(Throwable th) {
        // Holds the value of the first Content-Type header, matched case-insensitively. It stays
        // null when there is no such header.
        String accept = null;
        if (th instanceof RESTException) {
            RESTException ex = (RESTException) th;
            InputStream body = ex.getInputStream();
            KeyValuePair[] headers = ex.getHeaders();
            for (int i = 0; i < headers.length; i++) {
                KeyValuePair keyValuePair = headers[i];
                if (keyValuePair.getKey().equalsIgnoreCase("Content-Type")) {
                    accept = keyValuePair.getValue();
                    break;
                }

            }
            // startsWith lets parameters follow the media type, so a value such as the content
            // type followed by "; charset=UTF-8" still takes this branch.
            if (accept != null && accept.startsWith(MMOperationFactory.contentTypes[0])) {
                try {
                    if (body != null) {
                        String jsonStr = MMOperationFactory.readStream(body);
                        // An empty body leaves nothing to parse, so the original exception is
                        // mapped as it is.
                        if (jsonStr == null || jsonStr.equals("")) {
                            callback.onFailure(ThrowableMapper.map(th));
                        } else {
                            JSONObject json = new JSONObject(jsonStr);
                            Errors messagingerr = MMJSONConvertor.toErrors(json);
                            // The parsed Errors replace the body. The stream argument is null
                            // because the body has already been consumed here and is closed below.
                            RESTException restEx = new RESTException(((RESTException) th).getStatusCode(), headers,
                                    messagingerr, null, null);
                            callback.onFailure(ThrowableMapper.map(restEx));
                        }
                    } else {
                        callback.onFailure(ThrowableMapper.map(th));
                    }
                } catch (Throwable cause) {
                    // If reading or parsing fails, the callback receives that cause instead of the
                    // original HTTP error.
                    callback.onFailure(ThrowableMapper.map(cause));
                } finally {
                    if (body != null) {
                        try {
                            body.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else { // An error occurred, but not propagated by the MM
                // server
                RESTException exception = new RESTException(((RESTException) th).getStatusCode(), headers, null, body,
                        null);
                // On this path the body stream is handed on unread, and this method does not close
                // it.
                callback.onFailure(ThrowableMapper.map(exception));
            }
        } else {
            // Throwables that are not RESTException carry no headers or body to inspect, so they
            // go straight to the mapper.
            callback.onFailure(ThrowableMapper.map(th));
        }
    }

}
