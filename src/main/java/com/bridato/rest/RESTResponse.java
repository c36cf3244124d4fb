package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * This class carries the result of a RESTClient operation using the following data:
 * <ol>
 * <li> HTTP response code
 * <li> response HTTP Headers
 * <li> underlying LCCObject
 * <li> originating InputStream
 * </ol>
 * It provides a "raw" response for consumers who want access to these
 * underlying structures. 
 */
public class RESTResponse
   {
	   private int statusCode;
	   private KeyValuePair[] headers;
	   private LCCObject object;
	   private InputStream inputStream;
	   
	   /**
	    * Construct an instance of this response object for a response that does
	    * not contain content
		* @param statusCode the HTTP response code
		* @param headers an array of the KeyValuePairs that contain the HTTP headers
		*/   
	   public RESTResponse(int statusCode,
							KeyValuePair[] headers)
	   
		{
			// The object and the input stream stay null until the package-private setters fill
			// them in.
			super();
			this.statusCode = statusCode;
			this.headers = headers;
		}

	   /**
	    * Construct an instance of this response object for a response that
	    * contains content
	    * @param statusCode the HTTP response code
	    * @param headers an array of the KeyValuePairs that contain the HTTP headers
	    * @param lccObject the Lightweight Canonical Content response object
	    */   
	   public RESTResponse(int statusCode,
							KeyValuePair[] headers,
							LCCObject lccObject)
	   
		{
			super();
			this.statusCode = statusCode;
			this.headers = headers;
			this.object = lccObject;
		}

	   /**
	    * Gets the HTTP response code
	    */
	   public final int getStatusCode()
	   {
		   return statusCode;
	   }
	   
	   /**
	    * Gets the HTTP headers
	    */	   
	   public final KeyValuePair[] getHeaders()
	   {
		   // The array is returned without copying, so callers share it with this response and
		   // with any RESTException built from it.
		   return headers;
	   }
	   
	   /**
	    * Gets the Lightweight Canonical Content Object
	    */	   
	   public final LCCObject getObject()
	   {
		   return object;
	   }
	   
	   /**
	    * This setter is package-private, so only classes in com.bridato.rest can attach the parsed
	    * object after construction.
	    */
	   final void setObject(LCCObject object)
	   {
		   this.object = object;
	   }
	   
	   /**
	    * Gets the underlying InputStream
	    */	   
	   public final InputStream getInputStream()
	   {
		   return inputStream;
	   }	   
	   
	   /**
	    * This setter is package-private; the stream is exposed as is and is never closed here.
	    */
	   final void setInputStream(InputStream stream)
	   {
		   this.inputStream = stream;
	   }
   }
