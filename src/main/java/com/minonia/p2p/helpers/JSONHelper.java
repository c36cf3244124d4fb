/*
 * Converts the library's containers to and from org.json values. An ItemCollection becomes one
 * object with the key "additional", one key per category holding that category's items, and
 * "standardClasses" holding the counts. fromJson reverses this by dispatching on each key, with
 * parseItem filling defaults for optional item fields. Contacts, calls and categories become
 * arrays of objects and identities become single objects. The readers throw P2PJsonException or
 * JSONException when a required field is missing or has the wrong type.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.Additional;
import com.minonia.p2p.containers.Call;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.discovery.Identity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
    /**
     * Keys are put in the order additional, categories, standardClasses, and put replaces an
     * existing key, so a category that shares one of the two reserved names either overwrites that
     * entry or is overwritten by it.
     */
    public final JSONObject toJson(ItemCollection itemCollection) throws JSONException
    {
        JSONObject jsonObj = new JSONObject();
        Additional additional = itemCollection.getAdditional();
        JSONArray additionalArray = additional.toJsonArray();
        jsonObj.put("additional", additionalArray);
        for (String cName : itemCollection.getCategoryNames())
        {
            jsonObj.put(cName, itemsToJson(itemCollection.getCategoryItems(cName)));
        }
        // Each count becomes its own single-key object; a count of 3 for name x gives {"x":3},
        // which fromJson reads back by taking that object's first key.
        Iterator<Map.Entry<String, Integer>> it = itemCollection.getCounts().entrySet().iterator();
        JSONArray arr = new JSONArray();
        while (it.hasNext())
        {
            Map.Entry<String, Integer> entry = it.next();
            JSONObject countJson = new JSONObject();
            countJson.put(entry.getKey(), entry.getValue().intValue());
            arr.put(countJson);
        }
        jsonObj.put("standardClasses", arr);
        return jsonObj;
    }

    /**
     * Wraps every failure, including a missing id, path or size or an unparsable date, in
     * P2PJsonException. Absent optional fields default to a null mimetype, status "pending", the
     * current time and drm false; drm is true only for the string "true" in any letter case.
     */
    private static Item parseItem(JSONObject itemJson) throws P2PJsonException
    {
        try
        {
            return new Item(
                itemJson.getString("id"),
                itemJson.getString("path"),
                itemJson.has("mimetype") ? itemJson.getString("mimetype") : null,
                itemJson.has("status") ? itemJson.getString("status") : "pending",
                itemJson.getLong("size"),
                itemJson.has("modified") ? Utils.parseDate(itemJson.getString("modified")) : new Date(),
                itemJson.has("drm") ? itemJson.getString("drm").toLowerCase().equals("true") : false);
        }
        catch (Exception exception)
        {
            throw new P2PJsonException("unable to parse object", exception);
        }
    }
    
    /**
     * Every top-level value must be an array, or getJSONArray throws JSONException. Any key other
     * than the two reserved ones is taken as a category name, so an empty object yields a
     * collection with nothing added.
     */
    public final ItemCollection fromJson(JSONObject jsonObject) throws P2PJsonException, JSONException
    {
        ItemCollection collection = new ItemCollection();
        Iterator<String> names = jsonObject.keys();
        while (names.hasNext())
        {
            String name = names.next();
            JSONArray array = jsonObject.getJSONArray(name);
            if ("standardClasses".equals(name))
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    // Only the first key of each count object is read; any others are ignored.
                    String key = json.keys().next().toString();
                    collection.setCount(key, json.getInt(key));
                }
            }
            else if ("additional".equals(name))
            {
                Additional additional = new Additional(array);
                collection.setAdditional(additional);
            }
            else
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    Item item = parseItem(object);
                    collection.addItem(item, name);
                }
            }
        }
        return collection;
    }
    
    /**
     * Map keys are not written, only each item's own id. HashMap iteration order is unspecified,
     * so the array order can differ between calls.
     */
    private JSONArray itemsToJson(HashMap<String, Item> items) throws JSONException
    {
        JSONArray itemArray = new JSONArray();
        Iterator<Map.Entry<String, Item>> it = items.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Item> entry = it.next();
            Item value = entry.getValue();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", value.getId());
            jsonObject.put("size", value.getSize());
            // org.json's put with a null value removes the key, so a null mimetype is left out and
            // parseItem reads it back as null.
            jsonObject.put("mimetype", value.getMimeType());
            jsonObject.put("path", value.getPath());
            jsonObject.put("status", value.getStatus());
            jsonObject.put("modified", Utils.formatDate(value.getDate()));
            // Written as the strings "true" or "false" to match the string comparison in
            // parseItem.
            jsonObject.put("drm", value.isHidden() ? "true" : "false");
            itemArray.put(jsonObject);
        }
        return itemArray;
    }

    /**
     * Each entry becomes a single-pair object, so a map of two entries gives an array of two
     * one-key objects rather than one object.
     */
    private static JSONArray stringMapToJson(HashMap<String, String> map) throws JSONException
    {
        JSONArray array = new JSONArray();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(entry.getKey(), entry.getValue());
            array.put(jsonObject);
        }
        return array;
    }

    public final JSONArray contactsToJson(Contact[] contacts) throws JSONException
    {
        JSONArray contactArray = new JSONArray();
        for (Contact contact : contacts)
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", contact.getId());
            jsonObject.put("accountName", contact.getAccountName());
            jsonObject.put("accountType", contact.getAccountType());
            jsonObject.put("group", contact.getGroup());
            jsonObject.put("displayName", contact.getDisplayName());
            // The phone and email keys are omitted when their maps are empty, so readers must
            // treat them as optional.
            if (!contact.getPhone().isEmpty())
            {
                jsonObject.put("phone", stringMapToJson(contact.getPhone()));
            }
            if (!contact.getEmail().isEmpty())
            {
                jsonObject.put("email", stringMapToJson(contact.getEmail()));
            }
            contactArray.put(jsonObject);
        }
        return contactArray;
    }

    public final JSONArray callsToJson(Call[] calls) throws JSONException
    {
        JSONArray callArray = new JSONArray();
        for (Call call : calls)
        {
            JSONObject jsonObject = new JSONObject();
            // The type is written in Call.typeAsString's string form, and the date uses the same
            // Utils.formatDate format as items.
            jsonObject.put("type", Call.typeAsString(call.getType()));
            jsonObject.put("number", call.getNumber());
            jsonObject.put("date", Utils.formatDate(call.getDate()));
            jsonObject.put("duration", call.getDuration());
            callArray.put(jsonObject);
        }
        return callArray;
    }
    
    public static JSONObject identityToJson(Identity identity) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // JSON keys differ from the getter names: the address goes under "ipAddress" and the
        // display name under "description", which identityFromJson mirrors.
        jsonObject.put("key", identity.getKey());
        jsonObject.put("port", identity.getPort());
        jsonObject.put("ipAddress", identity.getAddress());
        jsonObject.put("identifier", identity.getIdentifier());
        jsonObject.put("description", identity.getDisplayName());
        return jsonObject;
    }
    
    public static Identity identityFromJson(JSONObject jsonObject) throws P2PJsonException
    {
        try
        {
            // Constructor order is key, identifier, description, ipAddress, port. All five fields
            // are required, and any failure is wrapped in P2PJsonException.
            return new Identity(
                    jsonObject.getString("key"),
                    jsonObject.getString("identifier"),
                    jsonObject.getString("description"),
                    jsonObject.getString("ipAddress"),
                    jsonObject.getInt("port"));
        }
        catch (Exception exception)
        {
            throw new P2PJsonException("unable to parse object", exception);
        }
    }
    
    public final JSONArray categoriesToJson(ItemCategory[] categories) throws JSONException
    {
        JSONArray callArray = new JSONArray();
        for (ItemCategory category : categories)
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", category.getName());
            jsonObject.put("completedFiles", category.getCompletedFiles());
            jsonObject.put("totalFiles", category.getTotalFiles());
            jsonObject.put("errorFiles", category.getErrorFiles());
            jsonObject.put("totalBytes", category.getTotalBytes());
            jsonObject.put("completedBytes", category.getCompletedBytes());
            callArray.put(jsonObject);
        }
        return callArray;
    }
    
    /**
     * The array length fixes the result size; a missing field or a non-object element throws
     * JSONException and no partial result is returned.
     */
    public final ItemCategory[] categoriesFromJson(JSONArray jsonArray) throws JSONException
    {
        ItemCategory[] categories = new ItemCategory[jsonArray.length()];
        for (int i = 0; i < categories.length; i++)
        {
            JSONObject jsonCategory = jsonArray.getJSONObject(i);
            // Arguments go in the order totalFiles, completedFiles, errorFiles, totalBytes,
            // completedBytes, which differs from the key order in categoriesToJson.
            categories[i] = new ItemCategory(
                    jsonCategory.getString("name"),
                    jsonCategory.getInt("totalFiles"),
                    jsonCategory.getInt("completedFiles"),
                    jsonCategory.getInt("errorFiles"),
                    jsonCategory.getLong("totalBytes"),
                    jsonCategory.getLong("completedBytes"));
            
        }
        return categories;
    }
}
