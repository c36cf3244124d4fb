/*
 * Server handler for device info. It logs the request, calls getDeviceInfo on the server callback,
 * and answers 404 Not found on every call, whatever the callback returns.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetDeviceInfo extends ResponseHandler
{
	public GetDeviceInfo(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers);
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("GetDeviceInfo requested");
		HttpEngine$Response response;
		callback.getDeviceInfo();
		response = buildTextResponse(HttpStatus.NOT_FOUND, "", "Not found");
		return response;
	}
}
