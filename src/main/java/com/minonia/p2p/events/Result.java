/*
 * Carries an identifier, an int amount and a long byte size, all fixed after construction, and
 * maps them to a JSONObject under the keys id, amount and sizeInBytes and back.
 */
package com.minonia.p2p.events;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Result implements Serializable
{
	static final String IDENTIFIER = "id";
	static final String AMOUNT = "amount";
	static final String SIZE_IN_BYTES = "sizeInBytes";

	private final String identifier;
	private final int amount;
	private final long sizeInBytes;

	public Result(String pId, int pAmount, long pSizeInBytes)
	{
		this.identifier = pId;
		this.amount = pAmount;
		this.sizeInBytes = pSizeInBytes;
	}

	/**
	 * Throws JSONException if any of the three keys is missing or holds a value of the wrong kind;
	 * getLong keeps sizes beyond the int range.
	 */
	public Result(JSONObject pJson) throws JSONException
	{
		this.identifier = pJson.getString(IDENTIFIER);
		this.amount = pJson.getInt(AMOUNT);
		this.sizeInBytes = pJson.getLong(SIZE_IN_BYTES);
	}
	
	
	public JSONObject asJson() throws JSONException
	{
		JSONObject lJson = new JSONObject();
		lJson.put(IDENTIFIER, this.identifier);
		lJson.put(AMOUNT, this.amount);
		lJson.put(SIZE_IN_BYTES, this.sizeInBytes);
		return lJson;
	}
	
	
	public String getIdentifier()
	{
		return identifier;
	}
	

	public int getAmount()
	{
		return amount;
	}

	public long getSizeInBytes()
	{
		return sizeInBytes;
	}
}
