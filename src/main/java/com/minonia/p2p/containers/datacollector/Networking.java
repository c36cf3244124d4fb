/*
 * Records network link details (ssid, link speed and type, channel width, connection state, rssi)
 * as Base key/values. toJson nests the Base JSON as the single element of an "MCTNetworking"
 * array. fromJson reads back only element 0 of that array, so input must have the shape toJson
 * produces.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Networking extends Base
{
    static public DcColumnInfo[] columns = { new DcColumnInfo("channel_width",  DcColumnTypes.INTEGER, false),
                                             new DcColumnInfo("link_speed",     DcColumnTypes.INTEGER, false),
                                             new DcColumnInfo("link_type",      DcColumnTypes.STRING,  20,    false),
                                             new DcColumnInfo("opco",           DcColumnTypes.STRING,  10,    true),
                                             new DcColumnInfo("origin",         DcColumnTypes.STRING,  10,    true),
                                             new DcColumnInfo("session_id",     DcColumnTypes.STRING,  36,    true),
                                             new DcColumnInfo("ssid",           DcColumnTypes.STRING,  20,    false)
                                           };

    public Networking()
    {
    }

    public Networking(JSONObject json) throws JSONException
    {
        super(json);
    }

    public final void setSsid(String val)
    {
        put("ssid", val);
    }

    /**
     * Integer values go through putInt, while the string setters use put.
     */
    public final void setLinkSpeed(int val)
    {
        putInt("link_speed", val);
    }

    public final void setLinkType(String val)
    {
        put("link_type", val);
    }

    public final void setChannelWidth(int val)
    {
        putInt("channel_width", val);
    }

    public final void setConnectionState(String val)
    {
        put("connection_state", val);
    }

    public final void setRssi(int val)
    {
        putInt("rssi", val);
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        // A fresh object is built so that the Base fields appear only inside the array, not at the
        // top level.
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(super.toJson());
        json.put("MCTNetworking", array);
        return json;
    }

    @Override
    protected final void fromJson(JSONObject json) throws JSONException
    {
        // getJSONArray and getJSONObject throw JSONException when the key is missing or the array
        // is empty; any elements after the first are ignored.
        JSONArray array = json.getJSONArray("MCTNetworking");
        JSONObject objectJson = array.getJSONObject(0);
        super.fromJson(objectJson);
    }
}
