/*
 * Database error built on F1Exception; each constructor passes straight to the parent, and getName
 * reports the fixed name DatabaseException.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.F1Exception;

public class DatabaseException extends F1Exception
{
	public DatabaseException()
	{
		super();
	}

	public DatabaseException(String desc)
	{
		super(desc);
	}

	public DatabaseException(String desc, Throwable exception)
	{
		super(desc, exception);
	}

	@Override
	protected String getName()
	{
		return "DatabaseException";
	}

}
