/*
 * Builds a request against the admin Shares resource addressed by tenantId, orgId and adminUid,
 * calling its authenticate method with the factory's token, the eight value fields and the
 * caller's context.
 */
package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class EnterpriseSharesOperation extends CSOperationFactory$CSLCCOperation
{
	LCCCallback callback;
	CSOperationFactory factory;
	String tenantId;
	String orgId;
	String adminUid;
	/**
	 * Passed positionally as value1 to value8, followed by a null, so their meaning is fixed by
	 * the order of authenticate's parameters.
	 */
	String value1, value2, value3, value4, value5, value6, value7, value8;
	Object context;
	
	protected EnterpriseSharesOperation()
	{
		// The base class gets nulls; factory and callback must be assigned before
		// createRESTOperation runs.
		super(null, null);
	}
	
	@Override
	public final RESTOperation createRESTOperation() {
		com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid.Shares shares = new com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid.Shares(factory.dispatcher, factory.httpUtils, factory.config.getStringValue("defaultServer"), null, null, tenantId, orgId, adminUid);
		return shares.authenticate(false, context, new CSOperationFactory$CSRESTCallback(factory, callback), factory.token, value1, value2, value3, value4, value5, value6, value7, value8, null, CSOperationFactory.getContentType());
	}

}
