/*
 * Builds the request that accepts the share named by shareUid, using the factory's dispatcher,
 * HTTP helper, defaultServer setting and token. The caller's context is passed into the request.
 * The response goes to callback through a CSRESTCallback.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class AcceptOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String shareUid;
	Object context;

	protected AcceptOperation()
	{
		// The base class receives null for both arguments; createRESTOperation uses this class's
		// own factory and callback fields instead, so they must be assigned before it runs.
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
		com.bridato.lcc.cs.shares.shareuid.Accept accept = new com.bridato.lcc.cs.shares.shareuid.Accept(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, shareUid);
		return accept.createOperation(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, CSOperationFactory.getContentType());
	}
}
