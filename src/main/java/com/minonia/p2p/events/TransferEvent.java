/*
 * Collects the record of one transfer and serializes it into one JSONObject: start and end times,
 * the source and target DeviceInfo, and a list of Category entries. Fields are filled through the
 * setters and by adding to the list that getCategories returns. asJson then nests each device's
 * and each category's own JSON.
 */
package com.minonia.p2p.events;

import com.minonia.p2p.helpers.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferEvent implements Serializable
{
	static final String TRANSFER_START = "transferStart";
	static final String TRANSFER_END = "transferEnd";
	static final String SOURCE_DEVICE = "sourceDevice";
	static final String TARGET_DEVICE = "targetDevice";
	static final String CATEGORIES = "categories";

	private final ArrayList<Category> categories = new ArrayList<Category>();

	private Date transferStart;
	private Date transferEnd;
	private DeviceInfo sourceInfo;
	private DeviceInfo targetInfo;

	/**
	 * Returns the field itself, not a copy, so categories added by callers here are what asJson
	 * later writes.
	 */
	public ArrayList<Category> getCategories()
	{
		return categories;
	}
	
	
	public DeviceInfo getSourceInfo()
	{
		return sourceInfo;
	}

	public void setSourceInfo(DeviceInfo sourceInfo)
	{
		this.sourceInfo = sourceInfo;
	}

	public DeviceInfo getTargetInfo()
	{
		return targetInfo;
	}

	public void setTargetInfo(DeviceInfo targetInfo)
	{
		this.targetInfo = targetInfo;
	}

	public Date getTransferStart()
	{
		return transferStart;
	}

	public void setTransferStart(Date transferStart)
	{
		this.transferStart = transferStart;
	}

	public Date getTransferEnd()
	{
		return transferEnd;
	}

	public void setTransferEnd(Date transferEnd)
	{
		this.transferEnd = transferEnd;
	}

	/**
	 * setSourceInfo and setTargetInfo must have been called first, since asJson is called on each
	 * device directly; categories are written in list order.
	 */
	public JSONObject asJson() throws JSONException
	{
		JSONObject lJson = new JSONObject();
		lJson.put(TRANSFER_START, Utils.formatDate(this.transferStart));
		lJson.put(TRANSFER_END, Utils.formatDate(this.transferEnd));
		lJson.put(SOURCE_DEVICE, this.sourceInfo.asJson());
		lJson.put(TARGET_DEVICE, this.targetInfo.asJson());

		JSONArray lCats = new JSONArray();
		for (Category lCat : this.categories)
		{
			lCats.put(lCat.asJson());
		}
		lJson.put(CATEGORIES, lCats);

		return lJson;
	}
	

}
