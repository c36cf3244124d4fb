/*
 * Server handler that fills its pin field from the server callback and always answers 200. handle
 * calls IServerCallback.getErrorMessage with argument 4, keeps the result, and exposes it through
 * getPin.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GeneratePin extends ResponseHandler
{
	/**
	 * This stays null until handle has run, and each later call to handle replaces it.
	 */
	private String pin;

	public GeneratePin(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, Encryption encryption, Map<String, String> headers, Map<String, String> params)
	{
		super(logging, configuration, serverCallback, null, encryption, headers, params);
	}

	public final String getPin()
	{
		return pin;
	}

	@Override
	public final HttpEngine$Response authorizeAndHandle()
	{
		return handle();
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("generatePin requested");
		// The reply is the same whatever string the callback returns, null included.
		pin = callback.getErrorMessage(4);
		return buildTextResponse(HttpStatus.OK, "", "Success");
	}
}
