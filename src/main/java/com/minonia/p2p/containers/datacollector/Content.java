/*
 * Stores one content category's statistics: a name, plus available, transferred and failed figures
 * as item counts (int) and byte totals (long), kept as text in Base's map. The getters parse the
 * text back through getInt and getLong, so a field that was never set reads -1. With no toJson or
 * fromJson override, its JSON is the flat map itself, the shape Contents writes into and reads
 * from its "MCTContent" array.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

public class Content extends Base
{
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("available_bytes", DcColumnTypes.LONG, true),
		new DcColumnInfo("available_items", DcColumnTypes.INTEGER, true),

		new DcColumnInfo("failed_bytes", DcColumnTypes.LONG, true),
		new DcColumnInfo("failed_items", DcColumnTypes.INTEGER, true),

		new DcColumnInfo("name", DcColumnTypes.STRING, 20, true),

		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),

		new DcColumnInfo("transferred_bytes", DcColumnTypes.LONG, true),
		new DcColumnInfo("transferred_items", DcColumnTypes.INTEGER, true)
	};
	
	/**
	 * Leaves the map empty; a key appears only once it is set.
	 */
	public Content()
	{
		
	}

	public Content(JSONObject result) throws JSONException
	{
		super(result);
	}

	/**
	 * Item counts go through putInt and byte totals through putLong, so an availableBytes of
	 * 1048576 is stored as "1048576".
	 */
	public Content(String aName, int availableItems, long availableBytes, int transferredItems, long transferredBytes, int failedItems, long failedBytes)
	{
		this();
		this.put("name", aName);
		this.putInt("available_items", availableItems);
		this.putLong("available_bytes", availableBytes);
		// Transfer and failure counters as passed in
		this.putInt("transferred_items", transferredItems);
		this.putLong("transferred_bytes", transferredBytes);
		this.putInt("failed_items", failedItems);
		this.putLong("failed_bytes", failedBytes);
	}
	 
	public final String getName()
	{
		return getValue("name");
	}
	 
	public final void setName(String name)
	{
		this.put("name", name);
	}
	 
	/**
	 * Returns -1 when the count was never set or is not a number.
	 */
	public final int getTransferredItems()
	{
		return getInt("transferred_items");
	}

	public final void setTransferredItems(int items)
	{
		this.putInt("transferred_items", items);
	}

	public final long getTransferredBytes()
	{
		return getLong("transferred_bytes");
	}

	public final void setTransferredBytes(long bytes)
	{
		this.putLong("transferred_bytes", bytes);
	}

	public final int getFailedItems()
	{
		return getInt("failed_items");
	}

	public final void setFailedItems(int items)
	{
		this.putInt("failed_items", items);
	}

	/**
	 * Like the other byte getters, this parses with getLong, so totals above the int range survive
	 * the round trip.
	 */
	public final long getFailedBytes()
	{
		return getLong("failed_bytes");
	}

	public final void setFailedBytes(long bytes)
	{
		this.putLong("failed_bytes", bytes);
	 }
}
