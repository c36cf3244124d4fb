/*
 * Holds a pair of progress flag maps, one for each side; the no-arg constructor creates both
 * empty, and the final fields keep the same pair after construction.
 */
package com.minonia.p2p.containers.datacollector;

import java.io.Serializable;

public class MergedDataCollectionProgress implements Serializable
{
	final DataCollectionProgress source;
	final DataCollectionProgress target;

	public MergedDataCollectionProgress(DataCollectionProgress source, DataCollectionProgress target)
	{
		this.source = source;
		this.target = target;
	}
	
	public MergedDataCollectionProgress()
	{
		this.source = new DataCollectionProgress();
		this.target = new DataCollectionProgress();
	}

	public DataCollectionProgress getSource()
	{
		return source;
	}

	public DataCollectionProgress getTarget()
	{
		return target;
	}
}
