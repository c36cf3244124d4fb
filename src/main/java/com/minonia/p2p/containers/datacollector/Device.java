/*
 * Holds one device record, with OS, OS version, manufacturer and model kept as strings in Base's
 * map. Its JSON puts the flat map as the only element of an array under "MCTDevice". fromJson
 * unwraps element 0 of that array, so toJson output can be passed to the JSONObject constructor.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Base
{
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("manufacturer", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("model", DcColumnTypes.STRING, 20, false),

		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),

		new DcColumnInfo("OS", DcColumnTypes.STRING, 10, false),
		new DcColumnInfo("os_version", DcColumnTypes.STRING, 20, false),

		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
	};
	
	/**
	 * Reached through the public no-arg constructor, which passes "" for every field so each key
	 * exists from the start.
	 */
	private Device(String origin, String OS, String osVersion, String manufacturer, String model)
	{
		setOrigin(origin);
		this.put("OS", OS);
		this.put("os_version", osVersion);
		this.put("manufacturer", manufacturer);
		this.put("model", model);
	}
	
	public Device()
	{
		this("", "", "", "", "");
	}
	
	public Device(JSONObject result) throws JSONException
	{
		super(result);
	}
	
	@Override
	public final JSONObject toJson() throws JSONException
	{
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		array.put(super.toJson());
		result.put("MCTDevice", array);
		return result;
	}

	@Override
	protected final void fromJson(JSONObject result) throws JSONException
	{
		// Only the first array element is read; any further elements under "MCTDevice" are
		// ignored.
		super.fromJson(result.getJSONArray("MCTDevice").getJSONObject(0));
	}

	public final void setOs(String os)
	{
		this.put("OS", os);
	}
	
	public final void setOsVersion(String osVersion)
	{
		this.put("os_version", osVersion);
	}
	
	public final void setManufacturer(String manufacturer)
	{
		this.put("manufacturer", manufacturer);
	}
	
	public final void setModel(String model)
	{
		this.put("model", model);
	}
}
