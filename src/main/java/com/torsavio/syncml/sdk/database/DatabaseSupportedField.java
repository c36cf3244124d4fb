/*
 * Immutable description of one supported field: a tag, a value array, a bit count, an occurrence
 * count and a searchable flag, each read back through a getter.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseSupportedField
{
	private final int tag;
	private final int[] values;
	private final int bits;
	private final int count;
	private final boolean searchable;

	public DatabaseSupportedField (int tag, int[] values, int bits, int count, boolean searchable)
	{
		super();
	
		this.tag = tag;
		// The caller's array is stored as is, not copied, so later writes to it show through
		// getValues.
		this.values = values;
		this.bits = bits;
		this.count = count;
		this.searchable = searchable;
	}

	// The arguments are ignored; this always describes the same fixed field.
	public DatabaseSupportedField (int tag, int value, int bits, boolean searchable)
	{
		this(503, new int[0], 32, 1, true);
	}

	public final int getTag ()
	{
		return tag;
	}

	public final int getCount ()
	{
		return count;
	}

	public final int getBits ()
	{
		return bits;
	}

	/**
	 * Hands out the stored array itself, so writing into the result changes what every other
	 * holder sees.
	 */
	public final int[] getValues ()
	{
		return values;
	}

	public final boolean isSearchable ()
	{
		return searchable;
	}
}
