/*
 * Holds string properties in a map, filled from the wire array by the constructor or directly
 * through getProperties(), and written back by toJsonArray().
 */
package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free-form properties sent along with an item collection; on the wire an array of one-key
 * objects, such as [{"contacts.sync.nonTransferrable": "3"}].
 */
public class Additional {

	private final HashMap<String, String> properties = new HashMap<String, String>();

	public Additional() {
	}

	public Additional(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Keys from all objects merge into one map; a key repeated later overwrites the
				// earlier value.
				properties.put(key, object.getString(key));
			}
		}
	}

	/**
	 * The live map: properties put here are sent.
	 */
	public final HashMap<String, String> getProperties() {
		return properties;
	}

	public final JSONArray toJsonArray() throws JSONException {
		JSONArray array = new JSONArray();
		// Writes one single-key object per entry, in HashMap order, so the array order is not
		// fixed and a multi-key object read in comes back split.
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			JSONObject object = new JSONObject();
			object.put(entry.getKey(), entry.getValue());
			array.put(object);
		}
		return array;
	}
}
