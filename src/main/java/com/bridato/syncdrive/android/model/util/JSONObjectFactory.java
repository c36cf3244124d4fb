/*
 * Creates JSONObject instances from strings behind an injectable interface.
 */
package com.bridato.syncdrive.android.model.util;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONObjectFactory {
    public JSONObject createJsonObject(String str) throws JSONException;
}
