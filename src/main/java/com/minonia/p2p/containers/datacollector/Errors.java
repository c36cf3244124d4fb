/*
 * Counts how often each integer error code occurs, in its own map rather than Base's string map.
 * Its JSON is an "MCTErrors" array of objects, each with error_code and error_count. fromJson
 * rebuilds the counts from that array and replaces any earlier counts. toErrorList turns each
 * count into an Error record.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Errors extends Base
{
	Map<Integer, Integer> counts;

	public Errors()
	{
		counts = new HashMap<Integer, Integer>();
	}

	/**
	 * Throws JSONException when the "MCTErrors" key is missing.
	 */
	public Errors(JSONObject result) throws JSONException
	{
		fromJson(result);
	}

	@Override
	public final void clear()
	{
		super.clear();
		counts.clear();
	}
	
	public final void addError(int code)
	{
		// Each call adds 1 under its code, so three calls with 998 give {998: 3}.
		int value = 0;
		
		// The first time a code is seen, the count starts from 0, so the pre-increment stores 1.
		if(counts.containsKey(code))
		{
			value = counts.get(code);
		}

		counts.put(code, ++value);
	}
	
	public final Map<Integer, Integer> getErrorMap()
	{
		return counts;
	}
	
	public final ArrayList<Base> toErrorList()
	{
		ArrayList<Base> result = new ArrayList<Base>();
		for(Map.Entry<Integer, Integer> entry : counts.entrySet())
		{
			// Each Error takes this object's session id and opco, so those must be set first for
			// the records to carry them.
			Error error = new Error(getSessionId(), getOpco(), entry.getKey(), entry.getValue());
			result.add(error);
		}
		return result;
	}
	

	@Override
	public final JSONObject toJson() throws JSONException
	{
		JSONObject result = new JSONObject();
		result.put("MCTErrors", buildErrorArray());
		return result;
	}

	private JSONArray buildErrorArray() throws JSONException
	{
		JSONArray result = new JSONArray();
		// Entries come out in HashMap iteration order, not in the order the errors were added.
		for(Map.Entry<Integer, Integer> entry : counts.entrySet())
		{
			JSONObject item = new JSONObject();
			item.put("error_code",  entry.getKey());
			item.put("error_count", entry.getValue());
			result.put(item);
		}
		return result;
	}

	@Override
	protected final void fromJson(JSONObject result) throws JSONException
	{
		JSONArray errors = result.getJSONArray("MCTErrors");
		counts = new HashMap<Integer, Integer>();
		
		for(int i=0; i < errors.length(); ++i)
		{
			JSONObject error = errors.getJSONObject(i);
			// If a code is repeated in the array, only its last count is kept.
			counts.put(error.getInt("error_code"), error.getInt("error_count"));
		}
	}
}
