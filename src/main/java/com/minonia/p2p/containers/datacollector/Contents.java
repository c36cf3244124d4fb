/*
 * Keeps a list of Content records beside its own map and passes its session id and opco down to
 * each record already in the list. Its JSON is its own map plus an "MCTContent" array holding each
 * Content's flat object.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contents extends Base
{
	List<Content> contents;
	
	public Contents()
	{
		contents = new ArrayList<Content>();
	}
	
	public Contents(JSONObject result) throws JSONException
	{
		super(result);
	}
	
	public final List<Content> getContents() {
		return contents;
	}

	/**
	 * Only items already in the list are updated; a Content added later keeps its own session id.
	 */
	@Override
	public final void setSessionId(String sessionId)
	{
		super.setSessionId(sessionId);
		
		for(Content content : contents)
		{
			content.setSessionId(sessionId);
		}
	}
	
	@Override
	public final void setOpco(String optionalPhoneCallsOption)
	{
		super.setOpco(optionalPhoneCallsOption);
		for(Content content : contents)
		{
			content.setOpco(optionalPhoneCallsOption);
		}
	}
	
	@Override
	public final void clear() {
		super.clear();
		contents.clear();
	}

	@Override
	public final JSONObject toJson() throws JSONException
	{
		JSONObject result = super.toJson();
		JSONArray array = new JSONArray();
		
		for(Content content : contents)
		{
			array.put(content.toJson());
		}
		result.put("MCTContent", array);
		return result;
	}

	@Override
	protected final void fromJson(JSONObject result) throws JSONException
	{
		JSONArray items = result.getJSONArray("MCTContent");
		
		// The list is rebuilt from the array alone, so any items held earlier are discarded.
		contents = new ArrayList<Content>();
		for(int i=0; i<items.length(); ++i)
		{
			JSONObject item = items.getJSONObject(i);
			contents.add(new Content(item));
		}
	}
}
