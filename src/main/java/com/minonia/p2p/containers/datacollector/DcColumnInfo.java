/*
 * Immutable column description with public final fields; only the four-argument constructor sets a
 * size.
 */
package com.minonia.p2p.containers.datacollector;

/**
 * One column of a data collection record: its name, type, maximum length (0 where the type
 * fixes it) and whether a value is required.
 */
public class DcColumnInfo {

	public final String name;
	public final DcColumnTypes type;
	public final int size;
	public final boolean required;

	public DcColumnInfo(String name, DcColumnTypes type, boolean required) {
		// Columns whose type fixes their length are built here with size 0.
		this(name, type, 0, required);
	}

	public DcColumnInfo(String name, DcColumnTypes type, int size, boolean required) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.required = required;
	}
}
