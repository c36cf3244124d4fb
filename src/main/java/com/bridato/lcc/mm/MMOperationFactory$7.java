/*
 * Uploads a batch of messages. createOperation serializes the Messages model to JSON, encodes it
 * as UTF-8, builds the user messages URI on the default server, and asks HttpUtils for an
 * Authorization value for a POST to that URI. It then posts the bytes through the dispatcher.
 * MMOperationFactory$7$1 converts the reply into import results for callback8. A JSON or encoding
 * error thrown here is caught by the base run and passed to its callback without mapping.
 */
package com.bridato.lcc.mm;

import com.bridato.http.UriBuilder;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTOperation;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;

class MMOperationFactory$7 extends MMOperationFactory$MMLCCOperation {

    final MMOperationFactory factory8;

    final Messages messages;

    @SuppressWarnings("hiding")
    final Object target;

    final LCCCallback callback8;

    MMOperationFactory$7(MMOperationFactory factory, LCCCallback callback, Messages messages, Object target,
            LCCCallback callback8) {
        super(factory, callback);
        factory8 = factory;
        this.messages = messages;
        this.target = target;
        this.callback8 = callback8;
    }

    @Override
    public final RESTOperation createOperation() throws UnsupportedEncodingException, JSONException {
        String importBody = MMJSONConvertor.toJson(messages);
        // Encoding explicitly as UTF-8 means the byte body does not depend on the platform's
        // default charset.
        byte[] importBodyBytes = importBody.getBytes("UTF-8");
        UriBuilder uriBuilder = new UriBuilder(factory8.httpUtils);
        uriBuilder.addPathSegment(factory8.getDefaultServer());
        // The {userUid} placeholder is filled from the parameters table when buildUri runs.
        uriBuilder.addPathSegment("user/{userUid}");
        uriBuilder.addPathSegment("messages");
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Hashtable rejects null values, so this put throws NullPointerException if the factory's
        // userUid was never set. That exception then reaches the base run's catch.
        parameters.put("userUid", factory8.userUid);
        final Vector ihs = new Vector();
        final Vector authsValues = new Vector();

        KeyValuePair[] kvps = null;
        if (ihs.size() > 0) {
            kvps = new KeyValuePair[ihs.size()];
            for (int i = 0; i < ihs.size(); i++) {
                kvps[i] = (KeyValuePair) ihs.elementAt(i);
            }
        }

        String uri = uriBuilder.buildUri(parameters, null);
        // The authorization is computed from the finished URI string, so it has to come after
        // buildUri has applied all path segments and parameters.
        String authorization = factory8.httpUtils.buildAuthorization("POST", uri, kvps, null, null);
        // Only a non-null authorization adds a header. Otherwise headers stays null rather than
        // becoming an empty array.
        if (authorization != null) {
            authsValues.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = null;
        if (authsValues.size() > 0) {
            headers = new KeyValuePair[authsValues.size()];
            for (int i = 0; i < authsValues.size(); i++) {
                headers[i] = (KeyValuePair) authsValues.elementAt(i);
            }
        }

        // The request body media type is the same string as MMOperationFactory.contentTypes[0].
        return factory8.dispatcher.postBytes(false, importBodyBytes, "application/vnd.bridato.message-1.0+json", kvps,
                uri, headers, MMOperationFactory.getContentType(), factory8.token, target,
                new MMOperationFactory$7$1(this, callback8));
    }
}
