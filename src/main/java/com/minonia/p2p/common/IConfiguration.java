package com.minonia.p2p.common;

import com.minonia.p2p.containers.IInstanceIdentity;

import java.util.HashMap;

/**
 * Connection settings that the client reads before it makes requests.
 */
public interface IConfiguration {

	IInstanceIdentity getInstanceIdentity();

	String getVersion();
	
	HashMap<String,String> getExtraHeaders();
	
	boolean isEnabled();
	
	boolean isPinMd5Enabled();
	
	boolean isMediaEncrypted();

	/**
	 * Buffer size in bytes of the encrypting and decrypting streams.
	 */
	int getBufferSize();
	
}
