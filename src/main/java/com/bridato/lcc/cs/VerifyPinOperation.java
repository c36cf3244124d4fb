/*
 * Builds the pin-verify request for the invite identified by inviteKey, sending pin along with the
 * factory's token, server and the caller's context.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class VerifyPinOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String inviteKey;
	String pin;
	Object context;
	
	protected VerifyPinOperation()
	{
		// The base class gets nulls; inviteKey, pin, factory and callback must all be set before
		// createRESTOperation runs.
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
    	com.bridato.lcc.cs.invite.invitekey.pin.Verify verify = new com.bridato.lcc.cs.invite.invitekey.pin.Verify(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, inviteKey);
    	return verify.createOperation(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, pin, CSOperationFactory.getContentType());
	}
}
