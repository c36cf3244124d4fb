/*
 * Builds the request on the invite-scoped Share resource for inviteKey, passing null as the extra
 * value, with the factory's server and token and the caller's context.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class ShareInviteOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String inviteKey;
	Object context;

	protected ShareInviteOperation()
	{
		// The base class gets nulls; the fields below must be assigned before createRESTOperation,
		// which dereferences factory.
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
		com.bridato.lcc.cs.invite.invitekey.Share share = new com.bridato.lcc.cs.invite.invitekey.Share(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, inviteKey);
		return share.createOperation(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, null, CSOperationFactory.getContentType());
	}
}
