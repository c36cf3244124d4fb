/*
 * Holds a single pair in Base's map under the fixed keys "key" and "value"; setValue replaces only
 * the value.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

public class NPValue extends Base
{
	public NPValue(String key, String value)
	{
		this.put("key", key);
		this.put("value", value);
	}
	
	public NPValue(JSONObject result) throws JSONException
	{
		super(result);
	}
	
	public final String getKey()
	{
		return getValue("key");
	}
	
	public final void setValue(String value)
	{
		this.put("value", value);
	}
}
