/*
 * Driven entirely by each model object's getChildNames, putProperty, getValue and addValue.
 * Reading asks putProperty for the wire name and type of each child name and hands converted
 * values to addValue; writing walks the same names through getValue. Nested objects are built by
 * reflection from the type string, so every model class reached this way needs a public
 * no-argument constructor. Both directions recurse through nested model objects.
 */
package com.bridato.serialization;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes model objects as JSON with the same property descriptions the XML serializer
 * uses: each child property is a member under its wire name, a Vector property an array, a model
 * property a nested object and a date an ISO 8601 string. A whole answer is one object holding
 * the root element, e.g. {"messages": {...}}.
 */
public class JSONModelSerializer {

    /**
     * Reads the root member of the answer into the model class the descriptor gives for its
     * name; null when the descriptor knows none of the members.
     */
    public static LCCObject readRoot(JSONObject json, LCCObject descriptor) throws JSONException, IOException {
        // JSONObject keys have no set order, so with several known roots the first one met wins; a
        // known name whose value is not an object is skipped.
        for (Iterator keys = json.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            PropertyInfo pi = new PropertyInfo();
            descriptor.putProperty(key, pi);
            if (pi.name != null && json.opt(key) instanceof JSONObject) {
                // newObject throws IOException when the descriptor's type names no class that can
                // be instantiated as an LCCObject.
                LCCObject object = newObject(pi.type);
                read(json.getJSONObject(key), object);
                return object;
            }
        }
        return null;
    }

    /**
     * Reads the answer into target, from the member named rootName when there is one, else from
     * the answer itself.
     */
    public static LCCObject read(JSONObject json, String rootName, LCCObject target) throws JSONException, IOException {
        // optJSONObject gives null when the member is missing or not an object, and then the whole
        // answer is read as the body, so {"paused":true} and {"playbackState":{"paused":true}}
        // fill target alike.
        JSONObject body = json.optJSONObject(rootName);
        read(body != null ? body : json, target);
        return target;
    }

    public static void read(JSONObject json, LCCObject target) throws JSONException, IOException {
        String[] names = target.getChildNames();
        for (int i = 0; i < names.length; i++) {
            PropertyInfo pi = new PropertyInfo();
            target.putProperty(names[i], pi);
            // A PropertyInfo left without a name means the child is known on the wire under its
            // own name.
            String wire = pi.name != null ? pi.name : names[i];
            // Missing and JSON null members are skipped, so the target keeps its earlier value
            // instead of being set to null.
            if (!json.has(wire) || json.isNull(wire)) {
                continue;
            }
            Object value = json.get(wire);
            if ("java.util.Vector".equals(pi.type)) {
                // Elements are added one by one, typed by typeOverride; a single non-array value
                // is wrapped, so "tag":"a" adds one element just as ["a"] would.
                JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                for (int j = 0; j < array.length(); j++) {
                    target.addValue(names[i], convert(array.get(j), pi.typeOverride));
                }
            } else {
                target.addValue(names[i], convert(value, pi.type));
            }
        }
    }

    public static JSONObject write(String rootName, LCCObject source) throws JSONException {
        // Wraps the body under rootName: write("playbackState", state) gives
        // {"playbackState":{"paused":true}}.
        return new JSONObject().put(rootName, write(source));
    }

    public static JSONObject write(LCCObject source) throws JSONException {
        JSONObject json = new JSONObject();
        String[] names = source.getChildNames();
        for (int i = 0; i < names.length; i++) {
            Object value = source.getValue(names[i]);
            // Null values are left out, so unset properties get no member and reading the result
            // back leaves them untouched.
            if (value == null) {
                continue;
            }
            PropertyInfo pi = new PropertyInfo();
            source.putProperty(names[i], pi);
            String wire = pi.name != null ? pi.name : names[i];
            if (value instanceof Vector) {
                Vector vector = (Vector) value;
                // An empty Vector writes no member at all rather than [], which reads back as
                // nothing added.
                if (vector.isEmpty()) {
                    continue;
                }
                JSONArray array = new JSONArray();
                for (int j = 0; j < vector.size(); j++) {
                    array.put(toJsonValue(vector.elementAt(j)));
                }
                json.put(wire, array);
            } else {
                json.put(wire, toJsonValue(value));
            }
        }
        return json;
    }

    /**
     * Decodes the whole stream as UTF-8 in chunks of 2048 chars; the stream is neither closed here
     * nor limited in size.
     */
    public static String readString(InputStream in) throws IOException {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer text = new StringBuffer();
        char[] buffer = new char[2048];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        return text.toString();
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof LCCObject) {
            return write((LCCObject) value);
        } else if (value instanceof Date) {
            // Dates go out as ISO 8601 date-time strings, the same form convert reads back for
            // "java.util.Date".
            return IsoDate.dateToString((Date) value, IsoDate.DATE_TIME);
        }
        // Strings, numbers, booleans and anything else are handed to JSONObject as they are.
        return value;
    }

    private static Object convert(Object value, String type) throws JSONException, IOException {
        // A nested JSON object always becomes a new model object of the given type and is filled
        // recursively.
        if (value instanceof JSONObject) {
            LCCObject object = newObject(type);
            read((JSONObject) value, object);
            return object;
        }
        // Everything else is turned into text first, so a JSON number 5 read for a String property
        // becomes "5".
        String text = String.valueOf(value);
        if ("java.util.Date".equals(type)) {
            return IsoDate.stringToDate(text, IsoDate.DATE_TIME);
        } else if ("java.lang.Integer".equals(type)) {
            // JSON numbers are narrowed directly, so 3.7 read as Integer gives 3; strings are
            // parsed instead and throw NumberFormatException when not whole numbers, e.g. "3.7".
            return Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text));
        } else if ("java.lang.Long".equals(type)) {
            return Long.valueOf(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text));
        } else if ("java.lang.Double".equals(type)) {
            return Double.valueOf(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text));
        } else if ("java.lang.Boolean".equals(type)) {
            // A string counts as true only when it equals "true" ignoring case; "yes" or "1" give
            // false.
            return Boolean.valueOf(value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equalsIgnoreCase(text));
        }
        // Any other type, String included, gets the text form.
        return text;
    }

    private static LCCObject newObject(String type) throws IOException {
        try {
            // A null type makes Class.forName throw, which is caught like any other failure; the
            // exception's cause is dropped and only the type name reaches the message.
            return (LCCObject) Class.forName(type).newInstance();
        } catch (Exception e) {
            throw new IOException("Could not instantiate " + type);
        }
    }
}
