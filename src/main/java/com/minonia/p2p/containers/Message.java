/*
 * Carries an SMS or MMS message as a type plus a map of string fields, with typed getters and
 * setters that turn ints, longs and Dates into text and back. A message goes out through asJson,
 * which writes the type under TYPE_KEY next to each field, and comes back through the JSONObject
 * constructor, which reads TYPE_KEY into the type and every other key into the map. Static helpers
 * convert whole arrays of messages to and from JSON arrays, and toString gives the JSON text.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.helpers.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    public enum Type {sms, mms}

    /**
     * This key must not be used as a field key: asJson writes the fields after the type, so such a
     * field would replace the type entry in the output.
     */
    static final String TYPE_KEY = "Message.type.key";

    private Type type;
    /**
     * Every value is held as text; numbers and dates are converted only at the put and get calls.
     */
    private HashMap<String, String> fields;

    public static Message createMMS(HashMap<String, String> fields) {
        return new Message(Type.mms, fields);
    }
    public static Message createMMS() {
        return createMMS(new HashMap<String, String>());
    }
    public static Message createSMS(HashMap<String, String> fields) {
        return new Message(Type.sms, fields);
    }
    public static Message createSMS() {
        return createSMS(new HashMap<String, String>());
    }

    public Message(Type type) {
        this(type, new HashMap<String, String>());
    }

    /**
     * The map is stored as given, not copied, so the caller and the message share it from here on.
     */
    public Message(Type type,
                   HashMap<String, String> fields) {
        this.type = type;
        this.fields = fields;
    }

    public Type getType() {
        return type;
    }

    public boolean contains(String key) {
        return fields.containsKey(key);
    }

    /**
     * Returns defaultValue when the key is absent or its text is not a valid int, so "42" gives 42
     * while "4.2" or "abc" gives defaultValue.
     */
    public int get(String key, int defaultValue) {
        try {
            if (contains(key)) {
                defaultValue = Integer.parseInt(fields.get(key));
            }
        } catch (NumberFormatException e) {}
        return defaultValue;
    }

    /**
     * Same rule for long; "3000000000" parses here but falls back to the default in the int getter
     * because it is out of int range.
     */
    public long get(String key, long defaultValue) {
        try {
            if (contains(key)) {
                defaultValue = Long.parseLong(fields.get(key));
            }
        } catch (NumberFormatException e) {}
        return defaultValue;
    }

    /**
     * Returns null for an absent key, and also for a key that was put with a null value.
     */
    public String get(String key) {
        return contains(key) ? fields.get(key) : null;
    }

    /**
     * Keeps defaultValue when the key is absent or Utils.parseDate yields null for its text.
     */
    public Date get(String key, Date defaultValue) {
        if (contains(key)) {
            Date date = Utils.parseDate(fields.get(key));
            if (date != null) {
                defaultValue = date;
            }
        }
        return defaultValue;
    }

    public void put(String key, int value) {
        fields.put(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        fields.put(key, value);
    }

    public void put(String key, long value) {
        fields.put(key, String.valueOf(value));
    }

    /**
     * Stores the text that Utils.formatDate produces, which get(key, Date) reads back through
     * Utils.parseDate.
     */
    public void put(String key, Date value) {
        fields.put(key, Utils.formatDate(value));
    }

    public Message(String jsonString)
    throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * The type stays unset if TYPE_KEY is missing, and a type name other than sms or mms makes
     * Type.valueOf throw IllegalArgumentException.
     */
    public Message(JSONObject jsonObject)
    throws JSONException {
        this.fields = new HashMap<String, String>();
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            if (!TYPE_KEY.equals(key)) {
                fields.put(key, jsonObject.getString(key));
            } else {
                type = Type.valueOf(jsonObject.getString(key));
            }
        }
    }

    public JSONObject asJson()
    throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Message.TYPE_KEY, type.toString());
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Falls back to Object.toString if building the JSON throws JSONException.
        try {
            return asJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    public static JSONArray asJson(Message[] messages)
    throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Message message : messages) {
            jsonArray.put(message.asJson());
        }
        return jsonArray;
    }

    /**
     * Every element must be a JSON object; otherwise getJSONObject throws JSONException and no
     * array is returned.
     */
    public static Message[] fromJson(JSONArray jsonArray)
    throws JSONException {
        Message[] messages = new Message[jsonArray.length()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new Message(jsonArray.getJSONObject(i));
        }
        return messages;
    }
}
