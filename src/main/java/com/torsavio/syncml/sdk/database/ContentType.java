/*
 * Immutable value pairing a main type and a sub type with an enabled flag, and comparing and
 * hashing on all three so instances can serve as map or set keys; either type may be null, and two
 * nulls count as equal.
 */
package com.torsavio.syncml.sdk.database;

public final class ContentType
{
	private final String mainType;
	private final String subType;
	private final boolean enabled;

	public ContentType (String mainType, String subType, boolean enabled)
	{
		super();
	
		this.mainType = mainType;
		this.subType = subType;
		this.enabled = enabled;
	}

	public final String getMainType ()
	{
		return mainType;
	}

	public final String getSubType ()
	{
		return subType;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public final int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the codes Boolean.hashCode gives for true and false, so the flag mixes
		// in as a Boolean would, keeping hashes consistent with equals.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (((mainType == null) ? 0 : mainType.hashCode ()));
		result = prime * result + (((subType == null) ? 0 : subType.hashCode ()));

		return result;
	}

	@Override
	public final boolean equals (Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass () != obj.getClass ())
			return false;
		
		ContentType other = (ContentType) obj;
		
		if (enabled != other.enabled)
			return false;
		
		if (mainType == null)
		{
			if (other.mainType != null)
				return false;
		} 
		else if (!mainType.equals (other.mainType))
			return false;
		
		if (subType == null)
		{
			if (other.subType != null)
				return false;
		} 
		else if (!subType.equals (other.subType))
			return false;
		
		return true;
	}
}
