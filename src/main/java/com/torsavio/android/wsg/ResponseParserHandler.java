package com.torsavio.android.wsg;

import com.torsavio.android.exceptions.SyncplatformServiceException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Interface if any parser to register with WsgServerManager to handle response parsing.
 *
 */
public interface ResponseParserHandler {
	
	/**
	 * resultCode is passed in along with the raw response text; the return type depends on the
	 * parser.
	 */
	public Object parseResponse(String responseData,int resultCode)throws SyncplatformServiceException, XmlPullParserException;			

}
