/*
 * Records one visit to a page as page_id plus landing and leaving timestamps stored through Base.
 * A new instance starts with both times equal to the creation moment. setLeavingTime later moves
 * the leaving time forward, so the gap between the two is the visit length. fromJson reads both
 * times as strings and parses them with Utils.parseDate.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInteraction extends Base
{
    static public DcColumnInfo[] columns = { new DcColumnInfo("opco",               DcColumnTypes.STRING,    10, true),
                                             new DcColumnInfo("origin",             DcColumnTypes.STRING,    10, true),
                                             new DcColumnInfo("page_id",            DcColumnTypes.STRING,    50, true),
                                             new DcColumnInfo("page_landing_time",  DcColumnTypes.TIMESTAMP,      false),
                                             new DcColumnInfo("page_leaving_time",  DcColumnTypes.TIMESTAMP,      false),
                                             new DcColumnInfo("session_id",         DcColumnTypes.STRING,    36, true)
                                           };

    public PageInteraction(JSONObject json) throws JSONException
    {
        super(json);
    }

    public PageInteraction(String pageId)
    {
        put("page_id", pageId);
        // Using one Date for both fields gives a zero-length visit until setLeavingTime is called.
        Date now = Calendar.getInstance().getTime();
        putDate("page_landing_time", now);
        putDate("page_leaving_time", now);
    }

    public final String getPageId()
    {
        return getValue("page_id");
    }

    /**
     * Called by Page.updateInteraction with the current time each time the page is updated.
     */
    public final void setLeavingTime(Date dateValue)
    {
        putDate("page_leaving_time", dateValue);
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();
        json.put("page_landing_time", getValue("page_landing_time"));
        json.put("page_leaving_time", getValue("page_leaving_time"));
        return new JSONObject(values);
    }

    @Override
    protected final void fromJson(JSONObject json) throws JSONException
    {
        super.fromJson(json);
        // getString throws JSONException when either time is missing, so both must be present in
        // the input.
        putDate("page_landing_time", Utils.parseDate(json.getString("page_landing_time")));
        putDate("page_leaving_time", Utils.parseDate(json.getString("page_leaving_time")));
    }
}
