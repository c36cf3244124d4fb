package com.minonia.p2p.common;

import com.minonia.p2p.containers.IInstanceIdentity;

import java.util.HashMap;

/**
 * Connection settings that the client reads before it makes requests.
 */
public interface IConfiguration {

	IInstanceIdentity getInstanceIdentity();

	String getServerAddress();
	
	HashMap<String,String> getCustomHeaders();
	
	boolean isLoggingEnabled();
	
	boolean isSslEnabled();
	
	boolean isCacheEnabled();

	/**
	 * The unit of the timeout is set by the caller that uses it.
	 */
	int getTimeout();
	
}
