/*
 * Converts between JSON and the messaging model classes by delegating to JSONModelSerializer. Each
 * reading method passes a new, empty model instance and the root key the object is expected under,
 * then casts the result to that model's type. toJson goes the other way, writing Messages under
 * the "messages" key and returning the text.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.serialization.JSONModelSerializer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messaging service's JSON bodies and its model classes.
 */
class MMJSONConvertor {

    /**
     * write returns a JSON object; toString turns it into the request body text here, so callers
     * never handle the object form.
     */
    static String toJson(Messages messages) throws JSONException {
        return JSONModelSerializer.write("messages", messages).toString();
    }

    /**
     * A fresh Message is passed on every call, so two reads never share an instance; the cast
     * throws ClassCastException if read returns any other type.
     */
    static Message toMessage(JSONObject json) throws JSONException, IOException {
        return (Message) JSONModelSerializer.read(json, "message", new Message());
    }

    static Messages toMessages(JSONObject json) throws JSONException, IOException {
        return (Messages) JSONModelSerializer.read(json, "messages", new Messages());
    }

    static MessagesCounts toMessagesCounts(JSONObject json) throws JSONException, IOException {
        return (MessagesCounts) JSONModelSerializer.read(json, "messagesCounts", new MessagesCounts());
    }

    /**
     * The key must match the member name in the body, here "importResults"; each reader pairs one
     * key with one model class.
     */
    static ImportResults toImportResults(JSONObject json) throws JSONException, IOException {
        return (ImportResults) JSONModelSerializer.read(json, "importResults", new ImportResults());
    }

    static Errors toErrors(JSONObject json) throws JSONException, IOException {
        return (Errors) JSONModelSerializer.read(json, "errors", new Errors());
    }
}
