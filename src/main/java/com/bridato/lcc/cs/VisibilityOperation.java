/*
 * Builds the request on the Visibility resource of the share named by shareUid, passing value as
 * given along with the factory's token, server and the caller's context.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class VisibilityOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String shareUid;
	String value;
	Object context;
	
	protected VisibilityOperation()
	{
		// The base class gets nulls; factory and callback here must be set before
		// createRESTOperation runs.
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
		com.bridato.lcc.cs.shares.shareuid.Visibility visibility = new com.bridato.lcc.cs.shares.shareuid.Visibility(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, shareUid);
	   	return visibility.createOperation(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, value, CSOperationFactory.getContentType());
	}
}
