/*
 * Serves the stored call list as an encrypted JSON stream, optionally limited by the "ageindays"
 * request header. A non-numeric header value returns a bad request, a null list from the server
 * callback returns not found, and any exception while serializing or encrypting returns an
 * internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Call;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GetCalls extends ResponseHandler
{
	public GetCalls(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers);
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("getCalls requested");
		// Stays -1 when the header is absent, and any negative value also turns off the age
		// filter.
		int daysBack = -1;
		if (headers.containsKey("ageindays"))
		{
			String daysAgo = headers.get("ageindays");
			try {
				daysBack = Integer.parseInt(daysAgo);
			} catch (NumberFormatException e) {
				return badRequest("ageindays must be a number");
			}
		}
		HttpEngine$Response response;
		Call[] items = callback.getCalls();
		if (items == null){
			response = buildTextResponse(HttpStatus.NOT_FOUND, "", "Not found");
			return response;
		}
		// Only calls made within the last daysBack days are sent.
		if (daysBack >= 0) {
			// The 24L makes the product long, so large day counts don't overflow int; for example
			// daysBack 2 gives a cutoff 172,800,000 ms before now.
			long oldest = System.currentTimeMillis() - daysBack * 24L * 60 * 60 * 1000;
			List<Call> recent = new ArrayList<Call>();
			for (Call call : items) {
				// A call dated exactly at the cutoff is kept.
				if (call.getDate().getTime() >= oldest) {
					recent.add(call);
				}
			}
			items = recent.toArray(new Call[recent.size()]);
		}

		try {
			JSONHelper jsonHelper = new JSONHelper();
			JSONArray jsonArray = jsonHelper.callsToJson(items);
			// Indents nested JSON by one space per level.
			String contacts = jsonArray.toString(1);
			ByteArrayInputStream stringInputStream = new ByteArrayInputStream(contacts.getBytes());
			DataInputStream bufferedInputStream =  new DataInputStream(encryptInput(stringInputStream));
			// Build response
			response = buildStreamResponse(HttpStatus.OK, "application/json", bufferedInputStream);
		}catch (Exception e){
			e.printStackTrace();
			response = internalError();
		}
		return response;
	}
}
