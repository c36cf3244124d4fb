/*
 * Tracks named boolean flags. A key that was never set reads as false, and a later set replaces
 * the earlier flag.
 */
package com.minonia.p2p.containers.datacollector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataCollectionProgress implements Serializable
{
	final Map<String, Boolean> status = new HashMap<String, Boolean>();
	
	public void set(String key, boolean value)
	{
		status.put(key, value);
	}
	
	public boolean get(String key)
	{
		return status.containsKey(key) && status.get(key).booleanValue();
	}
}
