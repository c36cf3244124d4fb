/*
 * Four column value kinds; toString returns each constant's own name.
 */
package com.minonia.p2p.containers.datacollector;

public enum DcColumnTypes {
	STRING, TIMESTAMP, LONG, INTEGER;
	@Override
	public final String toString()
	{
		return name().toString();
	}
}
