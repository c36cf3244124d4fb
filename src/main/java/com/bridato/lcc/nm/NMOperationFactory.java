/*
 * Creates LCC operations that send messages through a Messenger over one shared RESTDispatcher.
 * The constructor picks the Accept type from configuration, builds the dispatcher and HttpUtils
 * once, and stores credentials that the setters may later replace. createOperation returns an
 * operation whose REST request is only built when it runs, at which point it reads the factory's
 * current fields.
 */
package com.bridato.lcc.nm;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.nm.api.user.useruid.Messenger;
import com.bridato.lcc.nm.model.NMObject;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

public class NMOperationFactory{
	String password;
	RESTDispatcher dispatcher;
	HttpUtils httpUtils;
	Configuration configuration;
	private String username;
	private Log L;

	public NMOperationFactory(Platform platform,  Configuration configuration, String username, String password) {
		this.configuration = configuration;
		this.L = platform.getLog();
		this.L.debug("NMOperationFactory","NMOperationFactory constructor");
		HttpManager manager = platform.getHttpManager();
		String Accept = "application/xml";
		// Any case of "true" for useJSON, such as "TRUE", selects JSON; a missing or other value
		// keeps XML.
		if("true".equalsIgnoreCase(configuration.getStringValue("useJSON"))){
			Accept = "application/json";
			this.L.info("NMOperationFactory","Using JSON");
		} else {
			this.L.info("NMOperationFactory","Using XML");
		}
		this.dispatcher = new RESTDispatcher(manager, new LCCObject[] { new NMObject() }, null, null, new String[] { Accept }, "http://api.example/ns/2.0", this.L);
		this.httpUtils = new HttpUtils(platform);
		// Credentials start as the constructor arguments; the setters below may replace them.
		this.username = username;
		this.password = password;
	}
	public final void setPassword(String password) {
		this.password = password;
	}
    /**
     * @param username
     *            the username to set
     */
    public final void setUsername(String username) {
        this.username = username;
    }
    /**
     * @return the username
     */
    public final String getUsername() {
        return username;
    }
	/**
	 * Synchronized only while the operation object is created; the REST request itself is built
	 * later, on whichever thread calls run.
	 */
	public final synchronized LCCOperation createOperation(final String[] type, final String order,
			final String until, final String since, final String count, final Object requestData, final LCCCallback callback) {

		NMOperationFactory$NMLCCOperation operation = new NMOperationFactory$NMLCCOperation(this, callback){

			@Override
			public final RESTOperation createRestOperation() {
				// The password field and getUsername() are read here, at run time, so setPassword
				// or setUsername calls made after createOperation still affect this request.
				return new Messenger(dispatcher, httpUtils, configuration.getStringValue("defaultServer"),
											  null, null, getUsername())
						   .sendMessage(false, requestData, new NMOperationFactory$NMRESTCallback(NMOperationFactory.this, callback), password, type, order, until, since, count, "*/*");
			}

		};
		return operation;
	}

}
