package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * ContentCodecException is thrown in case of codec errors.
 */
public class ContentCodecException extends F1Exception
{
	/**
	 * Constructs ContentCodecException
	 */
	public ContentCodecException ()
	{
		super();
	}

	/**
	 * Constructs ContentCodecException with error String
	 * 
	 * @param desc
	 */
	public ContentCodecException (String desc)
	{
		super(desc);
	}

	/**
	 * Constructs ContentCodecException with error String and Exception
	 * 
	 * @param desc
	 * @param exception
	 */
	public ContentCodecException (String desc, Throwable exception)
	{
		super(desc, exception);
	}

	/**
	 * Name reported for this exception kind.
	 */
	@Override
	protected String getName()
	{
		return "ContentCodecException";
	}
}
