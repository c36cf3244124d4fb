/*
 * Holds one account record as string pairs in Base's map, with the four identifiers set to "" by
 * the no-arg constructor. Its JSON puts that flat map as the only element of an array under
 * "MCTAccount". fromJson reads element 0 of that array back, so toJson output can be passed to the
 * JSONObject constructor.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Base
{
	/**
	 * Lists each key this record stores with a DcColumnTypes value; string entries also carry a
	 * number.
	 */
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("iccid", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("imei", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("imsi", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("msisdn", DcColumnTypes.STRING, 20, false),

		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
	};
	
	public Account()
	{
		// Seeds origin, msisdn, iccid, imei and imsi with "" so each key exists before any setter
		// runs.
		this("", "", "", "", "");
	}
	
	private Account(String origin, String msisdn, String iccid, String imei, String imsi)
	{
		setOrigin(origin);
		this.put("msisdn", msisdn);
		this.put("iccid", iccid);
		this.put("imei", imei);
		this.put("imsi", imsi);
	}
	
	public Account(JSONObject result) throws JSONException
	{
		super(result);
	}
	
	@Override
	public final JSONObject toJson() throws JSONException
	{
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		array.put(super.toJson());
		result.put("MCTAccount", array);
		return result;
	}

	@Override
	protected final void fromJson(JSONObject result) throws JSONException
	{
		// Only element 0 is loaded; any further array elements are ignored.
		super.fromJson(result.getJSONArray("MCTAccount").getJSONObject(0));
	}

	public final void setIccid(String iccid)
	{
		this.put("iccid", iccid);
	}
	
	public final void setImei(String imei)
	{
		this.put("imei", imei);
	}
	
	public final void setMsisdn(String msisdn)
	{
		this.put("msisdn", msisdn);
	}
	
	public final void setImsi(String imsi)
	{
		this.put("imsi", imsi);
	}
}
