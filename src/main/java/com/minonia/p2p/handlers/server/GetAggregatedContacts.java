/*
 * Server handler for aggregated contacts. It logs the request, calls getMessageStream on the
 * server callback, and always replies 204 with the text Not found, whatever that call returns. The
 * base constructor receives null for the params map, so this handler has no query parameters
 * available.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetAggregatedContacts extends ResponseHandler
{
	public GetAggregatedContacts(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers, null);
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("getAggregatedContacts requested");
		HttpEngine$Response response;
		callback.getMessageStream();
		response = buildTextResponse(HttpStatus.NO_CONTENT, "", "Not found");
		return response;
	}
}
