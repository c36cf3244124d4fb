/*
 * Reads the object store's answers into its model classes. readString turns a response stream into
 * text. toObject leaves the choice of root member to readRoot, and OSGObject.putProperty maps
 * "content", "metadata" and "errors" to their classes. toErrors names the "errors" key explicitly.
 */
package com.bridato.lcc.osg;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.osg.model.Errors;
import com.bridato.lcc.osg.model.OSGObject;
import com.bridato.serialization.JSONModelSerializer;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object store's JSON bodies and its model classes.
 */
class OSGJSONConvertor {

    static String readString(InputStream in) throws IOException {
        return JSONModelSerializer.readString(in);
    }

    /**
     * The answer's root member read into its model class, e.g. {"content": {...}}.
     */
    static LCCObject toObject(JSONObject json) throws JSONException, IOException {
        // No key is named here; the OSGObject passed in supplies the mapping from root member
        // names to model classes, and the result is returned as the base LCCObject type.
        return JSONModelSerializer.readRoot(json, new OSGObject());
    }

    /**
     * Unlike toObject, this reads only under "errors" and casts the result to Errors.
     */
    static Errors toErrors(JSONObject json) throws JSONException, IOException {
        return (Errors) JSONModelSerializer.read(json, "errors", new Errors());
    }
}
