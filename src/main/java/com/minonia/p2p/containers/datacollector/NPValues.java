/*
 * Keeps an ordered list of extra key/value pairs on top of the Base record and serializes them as
 * the "MCTAdditional" JSON array. Named setters such as setTimeZone and the platform setters all
 * go through putValue. putValue overwrites an existing pair with the same key or appends a new
 * one. The origin, session and opco setters push their value into each pair already in the list
 * rather than into this object's own Base fields. fromJson rebuilds the list from the array, and
 * toJson writes it back after the Base fields.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPValues extends Base
{
    final static public DcColumnInfo columns[] = { new DcColumnInfo("opco",       DcColumnTypes.STRING,  10,    true),
                                                   new DcColumnInfo("origin",     DcColumnTypes.STRING,  10,    true),
                                                   new DcColumnInfo("session_id", DcColumnTypes.STRING,  36,    true),
                                                   new DcColumnInfo("key",        DcColumnTypes.STRING, 50,    true),
                                                   new DcColumnInfo("value",      DcColumnTypes.STRING, 50,    true)
                                                 };
    List<NPValue> values2;

    /**
     * Returns the live list, so changes made by the caller affect what toJson writes.
     */
    public final List<NPValue> getValueList()
    {
        return values2;
    }

    @Override
    public final void clear()
    {
        super.clear();
        values2.clear();
    }

    /**
     * Applies only to the pairs present now; pairs added later through putValue do not pick up the
     * origin.
     */
    @Override
    public final void setOrigin(String origin)
    {
        for (NPValue value: values2)
            value.setOrigin(origin);
    }

    /**
     * Like setOrigin, this reaches only the pairs present now and does not call super, so the Base
     * session id is left as it was.
     */
    @Override
    public final void setSessionId(String session_id)
    {
        for (NPValue value: values2)
            value.setSessionId(session_id);
    }

    @Override
    public final void setOpco(String opco)
    {
        for (NPValue value: values2)
            value.setOpco(opco);
    }

    /**
     * Scans the list linearly and updates the first pair whose key matches; a new pair is appended
     * only when none matches, so a key added only through this method appears once.
     */
    public final void putValue(String key, String value)
    {
        NPValue pValue = null;
        for (NPValue val: values2)
        {
            if (val.getKey().equals(key))
            {
                pValue = val;
                break;
            }
        }
        if (pValue == null)
            values2.add(new NPValue(key, value));
        else
            pValue.setValue(value);
    }

    public NPValues(JSONObject json) throws JSONException
    {
        super(json);
    }

    public NPValues()
    {
        values2 = new ArrayList<NPValue>();
    }

    public final void setTimeZone(String val)
    {
        putValue("timezone", val);
    }

    public final void setSimOperator(String val)
    {
        putValue("carrierid", val);
    }

    public final void setNetworkOperator(String val)
    {
        putValue("activecarrierid", val);
    }

    public final void setAppVersion(String val)
    {
        putValue("internalversion", val);
    }

    /**
     * All three platform setters share the "clientmode" key, so the last one called wins:
     * setMstorePlatform followed by setAioPlatform leaves "unified".
     */
    public final void setMstorePlatform()
    {
        putValue("clientmode", "predator");
    }

    public final void setAioPlatform()
    {
        putValue("clientmode", "unified");
    }

    public final void setDefaultPlatform()
    {
        putValue("clientmode", "standalone");
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();
        // Pairs are written in list order, one JSON object per pair.
        JSONArray array = new JSONArray();
        for (NPValue val: values2)
            array.put(val.toJson());
        json.put("MCTAdditional", array);
        return json;
    }

    @Override
    protected final void fromJson(JSONObject json) throws JSONException
    {
        // optJSONArray returns null when the key is absent, which yields an empty list instead of
        // an exception; in both branches the old list is replaced, not merged.
        JSONArray array = json.optJSONArray("MCTAdditional");
        if (array != null) {
            values2 = new ArrayList<NPValue>();

            for (int i = 0; i < array.length(); ++i)
            {
                NPValue val = new NPValue(array.getJSONObject(i));
                values2.add(val);
            }
        }
        else
            values2 = new ArrayList<NPValue>();
    }
}
