/*
 * Serializable field holding an id and a value that only the two-argument constructor sets; no
 * setters exist, so they never change afterwards.
 */
package com.torsavio.syncml.sdk.database;

import java.io.Serializable;

public class DatabaseFieldImpl implements DatabaseField, Serializable
{
	private int mId;
	private Object mValue;

	/**
	 * Constructor Method of DatabaseFieldImpl
	 */
	public DatabaseFieldImpl (int id, Object value)
	{
		super();

		mId = id;
		mValue = value;
	}

	/**
	 * The no-argument form leaves the id at 0 and the value null.
	 */
	public DatabaseFieldImpl ()
	{
		super();
	}

	@Override
	public int getId ()
	{
		return mId;
	}

	@Override
	public Object getValue ()
	{
		return mValue;
	}
}
