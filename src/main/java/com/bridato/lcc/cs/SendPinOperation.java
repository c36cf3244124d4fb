/*
 * Builds the pin-send request for the invite identified by inviteKey, using the factory's
 * dispatcher, HTTP helper, defaultServer and token. The caller's context goes into the request.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class SendPinOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String inviteKey;
	Object context;
	
	protected SendPinOperation()
	{
		// The base class gets nulls; inviteKey, factory and callback must be assigned before
		// createRESTOperation runs.
		super(null, null);
	}

	@Override
	public final RESTOperation createRESTOperation() {
    	com.bridato.lcc.cs.invite.invitekey.pin.Send send = new com.bridato.lcc.cs.invite.invitekey.pin.Send(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, inviteKey);
    	return send.createOperation(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, CSOperationFactory.getContentType());
	}
}
