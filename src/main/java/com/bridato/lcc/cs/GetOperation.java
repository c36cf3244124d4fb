/*
 * Issues a plain GET on path through the factory's dispatcher, sending the factory's content type
 * and token, with context and the wrapped callback.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class GetOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String path;
	Object context;
	
	protected GetOperation()
	{
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
		return factory.dispatcher.get(false, null, path, null, CSOperationFactory.getContentType(), factory.getToken(), context, new CSOperationFactory$CSRESTCallback(factory, callback));
	}
}
