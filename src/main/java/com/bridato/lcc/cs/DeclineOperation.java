/*
 * Builds the request that declines the share named by shareUid, using the factory's dispatcher,
 * HTTP helper, defaultServer and token. The caller's context is passed into the request, and the
 * response goes to callback.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class DeclineOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String shareUid;
	Object context;

	protected DeclineOperation()
	{
		// The base class gets nulls; factory and callback here must be set before
		// createRESTOperation, which dereferences factory.
		super(null, null);
	}

	@Override
	public final RESTOperation createRESTOperation() {
		com.bridato.lcc.cs.shares.shareuid.Decline decline = new com.bridato.lcc.cs.shares.shareuid.Decline(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, shareUid);
		return decline.createOperation(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, CSOperationFactory.getContentType());
	}
}
