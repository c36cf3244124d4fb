/*
 * Adds or sets one member on the share named by shareUid. It builds the entry from memberId and
 * memberType through createOperationFromValues, using the factory's server, token and the caller's
 * context.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class MembersOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String shareUid;
	String memberId;
	String memberType;
	
	Object context;

	protected MembersOperation()
	{
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
		com.bridato.lcc.cs.shares.shareuid.Members members = new com.bridato.lcc.cs.shares.shareuid.Members(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, shareUid);
    	// The null fills a parameter that this class never sets.
    	return members.createOperationFromValues(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, memberId, memberType , null, CSOperationFactory.getContentType());
	}
}
