/*
 * Singleton factory that builds a JSONObject straight from the given text; malformed input throws
 * JSONException from the JSONObject constructor.
 */
package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class JSONObjectFactoryImpl implements JSONObjectFactory {

    @Inject
    JSONObjectFactoryImpl() {
    }
    
    @Override
    public final JSONObject createJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    } 
}
