/*
 * Records one app session as strings in Base's map: launch time, exit reason, version, transfer
 * start and end, day count, and the exit time set when restore finishes. Each date passes through
 * Utils.formatDate before it is stored. Its JSON puts the map as the only element of an array
 * under "MCTApplication", which is the shape fromJson expects.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends Base
{
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("app_exit_reason", DcColumnTypes.INTEGER, false),
		new DcColumnInfo("app_exit_time", DcColumnTypes.TIMESTAMP, false),
		new DcColumnInfo("launch_date", DcColumnTypes.TIMESTAMP, true),

		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),

		new DcColumnInfo("time_line_days", DcColumnTypes.INTEGER, false),
		new DcColumnInfo("transfer_end", DcColumnTypes.TIMESTAMP, false),
		new DcColumnInfo("transfer_start", DcColumnTypes.TIMESTAMP, false),

		new DcColumnInfo("version", DcColumnTypes.STRING, 30, true)
	};

	public Application()
	{
		this("", "");
	}
	
	/**
	 * Reached only through the no-arg constructor with empty origin and version. Construction
	 * stamps launch_date with the current time and sets the exit reason to 0.
	 */
	private Application(String origin, String version)
	{
		setOrigin(origin);
		this.put("version", version);
		this.put("launch_date", Utils.formatDate(new Date()));
		this.put("app_exit_reason", String.valueOf(0));
	}
	
	public Application(JSONObject result) throws JSONException
	{
		super(result);
	}
	
	public final void setVersion(String version)
	{
		this.put("version", version);
	}
	
	public final void setTransferEnd(Date transferEnd)
	{
		this.put("transfer_end", Utils.formatDate(transferEnd));
	}
	
	public final void setTransferStart(Date transferStart)
	{
		this.put("transfer_start", Utils.formatDate(transferStart));
	}
	
	/**
	 * The restore is the last step of the app, so its end is the app's exit time.
	 */
	public final void setRestoreFinished(Date restoreFinished)
	{
		this.put("app_exit_time", Utils.formatDate(restoreFinished));
	}
	
	public final void setTimeLineDays(int days)
	{
		// Stored as decimal text, so 7 becomes "7"; read it back with getInt.
		this.putInt("time_line_days", days);		
	}
	
	@Override
	protected final void fromJson(JSONObject result) throws JSONException
	{
		// Only element 0 of the "MCTApplication" array is loaded.
		super.fromJson(result.getJSONArray("MCTApplication").getJSONObject(0));
	}

	@Override
	public final JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		// Builds the object straight from the raw map, the same content Base.toJson would give.
		array.put(new JSONObject(values));
		result.put("MCTApplication", array);
		return result;
	}

}
