/*
 * Represents one page with its page_id and the list of PageInteraction visits recorded on it. The
 * origin, session id and opco setters set the value on the page and then repeat it on each
 * interaction, so existing interactions stay in step. addInteraction opens a new visit, while
 * updateInteraction stamps the leaving time of the latest one. JSON output carries origin and
 * page_id but not the interactions, and fromJson starts with an empty list.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends Base
{
    static public DcColumnInfo[] columns = { new DcColumnInfo("opco",               DcColumnTypes.STRING, 10, true),
                                             new DcColumnInfo("origin",           DcColumnTypes.STRING, 10, true),
                                             new DcColumnInfo("page_id",          DcColumnTypes.STRING, 50, true),
                                             new DcColumnInfo("session_id",       DcColumnTypes.STRING, 36, true)
                                           };

    List<PageInteraction> interactions;

    public Page(String origin, String pageId)
    {
        // interactions must exist before setOrigin, because the overridden setOrigin iterates over
        // it.
        interactions = new ArrayList<PageInteraction>();
        setOrigin(origin);
        put("page_id", pageId);
    }

    public Page(JSONObject json) throws JSONException
    {
        super(json);
    }

    public final List<PageInteraction> getInteractions()
    {
        return interactions;
    }

    public final String getPageId()
    {
        return getValue("page_id");
    }

    @Override
    public final void setSessionId(String session_id)
    {
        super.setSessionId(session_id);
        for (PageInteraction interaction: interactions)
            interaction.setSessionId(session_id);
    }

    @Override
    public final void setOpco(String opco)
    {
        super.setOpco(opco);
        for (PageInteraction interaction: interactions)
            interaction.setOpco(opco);
    }

    @Override
    public final void setOrigin(String origin)
    {
        super.setOrigin(origin);
        for (PageInteraction interaction: interactions)
            interaction.setOrigin(origin);
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        // origin and page_id are written explicitly on top of whatever the Base JSON holds, and
        // fromJson reads them back with getString.
        JSONObject json = super.toJson();
        json.put("origin", getOrigin());
        json.put("page_id", getValue("page_id"));
        return  json;
    }

    @Override
    protected final void fromJson(JSONObject json) throws JSONException
    {
        super.fromJson(json);
        // Recreated before setOrigin for the same reason as in the constructor; interactions are
        // not read from the JSON.
        interactions = new ArrayList<PageInteraction>();
        setOrigin(json.getString("origin"));
        put("page_id", json.getString("page_id"));
    }

    public final void addInteraction()
    {
        interactions.add(new PageInteraction(getValue("page_id")));
    }

    /**
     * With no visits yet, creates one whose landing and leaving times are both now; otherwise
     * moves the leaving time of the last visit in the list to now, so repeated calls stretch that
     * visit.
     */
    public final void updateInteraction()
    {
        if (interactions.isEmpty())
        {
            interactions.add(new PageInteraction(getValue("page_id")));
        }
        else
        {
            PageInteraction interaction = interactions.get(interactions.size()-1);
            interaction.setLeavingTime(Calendar.getInstance().getTime());
        }
    }
}
