package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * This class may be thrown by consumers of the RESTClient. It 
 * encapsulates the data of a RESTResponse and any exception that occurred
 * during processing.
 */
public class RESTException extends Exception
{

	private LCCObject _object;
	private KeyValuePair[] _headers;
	private int _statusCode;
	/**
	 * The cause is kept in this field rather than passed to the superclass, so getCause returns it
	 * even when the standard cause chain holds nothing.
	 */
	private Throwable _cause;
	private InputStream _inputStream;

	/**
	 * Creates an instance of this exception from the provided arguments.
	 * 
	 * @param statusCode the HTTP response code associated with this request
	 * @param headers the HTTP headers for this response
	 * @param lccObject the Lightweight Canonical Content Object
	 * @param inputStream the InputStream from the HTTP entity, provided for consumers of
	 *  the client that need to parse content that doesn't fit model definitions
	 * @param cause the throwable exception that caused this exception to be thrown in the
	 *  first place
	 */
	public RESTException(int statusCode, KeyValuePair[] headers, LCCObject lccObject, InputStream inputStream, Throwable cause)
	   {
		   // No message is set, so getMessage returns null; callers should read the status code
		   // and cause instead.
		   super();
		   _statusCode = statusCode;
		   // The array is stored as given, so changes made through getHeaders are visible to every
		   // holder of this exception.
		   _headers = headers;
		   _object = lccObject;
		   _inputStream = inputStream;
		   _cause = cause;
	   }
	
	/**
	 * Creates an instance of this exception from the provided arguments.
	 * @param response the RESTResponse that contains response code, headers, lcc object and
	 *  input stream
	 * @param cause the throwable exception that caused this exception to be thrown in the
	 *  first place
	 */
	public RESTException(RESTResponse response, Throwable cause)
	   {
		   super();
		   // A null response throws a NullPointerException here, before any field is set.
		   _statusCode = response.getStatusCode();
		   _headers = response.getHeaders();
		   _object = response.getObject();
		   // The stream is shared with the response, so whichever side reads it first consumes the
		   // data the other would see.
		   _inputStream = response.getInputStream();
		   _cause = cause;
	   }

	/**
	 * Gets the HTTP response code that was returned for this request
	 */
	public int getStatusCode()
	   {
		   return _statusCode;
	   }
	   
	/**
	 * Gets the HTTP headers that were returned in the response 
	 */
	public KeyValuePair[] getHeaders()
	   {
		   return _headers;
	   }
	   
	/**
	 * Gets the Lightweight Canonical Content Object that was constructed
	 * from the response
	 */
	public LCCObject getObject()
	   {
		   return _object;
	   }

	/**
	 * Gets the originating exception that caused this exception to be thrown
	 */
	@Override
	public Throwable getCause()
		{
			// This overrides Throwable.getCause and returns the constructor argument, which may be
			// null.
			return _cause;
		}

	/**
	 * Gets the {@link InputStream} from the HTTP entity, provided for consumers
	 *  of the client that need to parse content that doesn't fit model definitions
	 */
	public InputStream getInputStream()
	{
		return _inputStream;
	}
}
