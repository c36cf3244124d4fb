/*
 * Stores every record field as a String in one HashMap, and typed helpers turn ints, longs and
 * dates into text and back. Subclasses override toJson and fromJson to wrap or unwrap that map.
 * The JSONObject constructor calls the overridden fromJson before the subclass's own field
 * initializers run, so any field a subclass fills in fromJson must not also have an inline
 * initializer.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Base implements IDataCollectionConstants
{
	/**
	 * getValues returns this same map, so a caller that changes the returned map changes this
	 * record.
	 */
	protected Map<String, String> values = new HashMap<String, String>(); 
	
	public final Map<String, String> getValues()
	{
		return values;
	}
	
	public Base()
	{
	}
	
	public Base(JSONObject result) throws JSONException
	{
		fromJson(result);
	}

	public final String getValue(String key)
	{
		// A missing key reads as "", never null.
		return values.containsKey(key) ? values.get(key) : "";
	}
	
	public final void put(String key, String value)
	{
		values.put(key, value);
	}
	
	public final void putInt(String key, int value)
	{
		values.put(key, String.valueOf(value));
	}

	public final void putLong(String key, long value)
	{
		values.put(key, String.valueOf(value));
	}

	/**
	 * A missing key gives "", which fails to parse, so absent or non-numeric values return -1;
	 * "12" gives 12 and "abc" gives -1.
	 */
	public final int getInt(String key)
	{
		String value = getValue(key);
		if(key != null)
			try{ return Integer.parseInt(value); } catch(Exception e){}
		return -1;
	}
	
	/**
	 * Follows the same rule as getInt: absent or unparsable values give -1.
	 */
	public final long getLong(String key)
	{
		String value = getValue(key);
		if(key != null)
			try{ return Long.parseLong(value); } catch(Exception e){}
		return -1;
	}
	
	protected final void putDate(String key, Date date)
	{
		this.put(key, Utils.formatDate(date));
	}

	@Override
	public String toString()
	{
		try
		{
			return toJson().toString();
		}
		catch (JSONException e)
		{
			// If building the JSON throws, this falls back to Object's class-name-and-hash text.
			return super.toString();
		}
	}
	
	public void setOrigin(String origin)
	{
		put("origin", origin);
	}
	
	public final String getOrigin()
	{
		return getValue("origin");
	}
	
	public void setSessionId(String sessionId)
	{
		this.put("session_id", sessionId);
	}
	
	public void setOpco(String opco)
	{
		this.put("opco",  opco);
	}
	
	public final String getSessionId()
	{
		return getValue("session_id");
	}
	
	public final String getOpco()
	{
		return getValue("opco");
	}
	
	public JSONObject toJson() throws JSONException
	{
	    return new JSONObject(values);
	}
	
	protected void fromJson(JSONObject result) throws JSONException
	{
		Iterator<?> keys = result.keys();
		while(keys.hasNext())
		{
			String key = keys.next().toString();
			// Overwrites any value already held under the same key.
			this.values.put(key, result.getString(key));
		}
	}
	
	public void clear()
	{
		values.clear();
	}
}
