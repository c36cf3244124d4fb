/*
 * Groups Page objects in a map keyed by page id and serializes them as the "MCTPages" array.
 * addInteraction and updateInteraction look up the page, creating it with this object's current
 * origin if needed, and forward the call to it. The session, origin and opco setters update this
 * object and then each page, which in turn updates its interactions.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pages extends Base
{
    Map<String, Page> pages;

    public final Map<String, Page> getPages()
    {
        return pages;
    }

    @Override
    public final void clear()
    {
        super.clear();
        pages.clear();
    }

    private JSONArray toJsonArray() throws JSONException
    {
        JSONArray json = new JSONArray();
        // HashMap iteration order is unspecified, so the array order need not match the order in
        // which pages were added.
        for (Map.Entry<String, Page> entry: pages.entrySet())
            json.put(entry.getValue().toJson());
        return json;
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        // Only the pages array is written; this object's own Base fields are not part of the
        // output.
        JSONObject json = new JSONObject();
        json.put("MCTPages", toJsonArray());
        return json;
    }

    @Override
    public final void setSessionId(String session_id)
    {
        super.setSessionId(session_id);
        for (Map.Entry<String, Page> entry: pages.entrySet())
            entry.getValue().setSessionId(session_id);
    }

    @Override
    public final void setOrigin(String origin)
    {
        super.setOrigin(origin);
        for (Map.Entry<String, Page> entry: pages.entrySet())
            entry.getValue().setOrigin(origin);
    }

    @Override
    public final void setOpco(String opco)
    {
        super.setOpco(opco);
        for (Map.Entry<String, Page> entry: pages.entrySet())
            entry.getValue().setOpco(opco);
    }

    @Override
    protected final void fromJson(JSONObject json) throws JSONException
    {
        pages.clear();
        JSONArray array = json.getJSONArray("MCTPages");

        pages.clear();
        for (int i = 0; i < array.length(); ++i)
        {
            // Each page is keyed by its own page_id, so a later element with the same id replaces
            // an earlier one.
            Page page = new Page(array.getJSONObject(i));
            pages.put(page.getPageId(), page);
        }
    }

    /**
     * The origin is copied when the page is created; a later setOrigin reaches the page only
     * through the loop in setOrigin.
     */
    private Page getOrCreatePage(String pageId)
    {
        if (!pages.containsKey(pageId))
            pages.put(pageId, new Page(getOrigin(), pageId));
        return pages.get(pageId);
    }

    public final void addInteraction(final String pageId)
    {
        Page page = getOrCreatePage(pageId);
        page.addInteraction();
    }

    public final void updateInteraction(final String pageId)
    {
        Page page = getOrCreatePage(pageId);
        page.updateInteraction();
    }

    public Pages(JSONObject json) throws JSONException
    {
        // The map must exist before fromJson, which clears and fills it.
        pages = new HashMap<String, Page>();
        fromJson(json);
    }

    public Pages()
    {
        pages = new HashMap<String, Page>();
    }
}
