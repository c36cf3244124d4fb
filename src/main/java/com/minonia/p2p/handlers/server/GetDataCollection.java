/*
 * Serves the callback's DataCollection as JSON. handle fetches it and answers 404 when the
 * callback returns null. Otherwise it serializes the collection with toJson, indents it by one
 * space, and streams the bytes as application/json. Every exception, including one thrown by the
 * callback, becomes internalError.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

import org.json.JSONObject;

public class GetDataCollection extends ResponseHandler
{

	public GetDataCollection(ILogging logging, IConfiguration configuration, IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers, Map<String, String> params)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers, params);
	}

	@Override
	public final HttpEngine$Response handle()
	{
		HttpEngine$Response response;
		try
		{
			logging.logMessage("GetDataCollection requested");
			DataCollection dataCollection =  callback.getDataCollection();

			// Null is the only case answered with 404; returning here skips serialization
			// entirely.
			if (dataCollection == null) {
				response = buildTextResponse(HttpStatus.NOT_FOUND, "", "Not found");
				return response;
			}
			JSONObject serializationResult = dataCollection.toJson();
			// toString(1) pretty-prints with one-space indents.
			String jsonContactsString = serializationResult.toString(1);
			// getBytes uses the platform default charset.
			ByteArrayInputStream stringInputStream = new ByteArrayInputStream(jsonContactsString.getBytes());
			DataInputStream bufferedInputStream =  new DataInputStream(stringInputStream);
			response = buildStreamResponse(HttpStatus.OK, "application/json", bufferedInputStream);
		}
		catch (Exception localException)
		{
			// The exception is not logged here, so only the internal error response shows that
			// something failed.
			response = internalError();
		}
		return response;
	}
}
