/*
 * Streams one stored item's file to the client. handle reads the id query parameter, looks the
 * item up through the server callback, and returns the file at the item's path with its mime type
 * and a file-length header. A missing id gives a bad request and an unknown id gives 404. Any
 * exception, such as a file that cannot be opened, gives an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetItemContent extends ResponseHandler
{
	public GetItemContent(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers, Map<String, String> params)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers, params);
	}

	@Override
	public HttpEngine$Response handle() {
		HttpEngine$Response response;
		try {
			logging.logMessage("getMediaItem requested");
			// id is read from the query params, not from the request headers.
			if (params.containsKey("id")) {
				Item item = callback.getItem(params.get("id"));
				if (item != null) {
					logging.logMessage("getMediaItem requested for item " + item.toString());
					response = buildStreamResponse(HttpStatus.OK, item.getMimeType(), openFileStream(item.getPath()));
					// file-length is item.getSize() as decimal text, for example 2048; it comes
					// from the item record and is not measured from the file.
					response.addHeader("file-length", String.valueOf(item.getSize()));
					return response;
				}
				response = buildTextResponse(HttpStatus.NOT_FOUND, "", "Not found");

			} else {
				response = badRequest("id must be specified");
			}

		} catch (Exception e) {
			// This also covers failures in openFileStream, so a missing file yields internalError
			// rather than 404.
			response = internalError();
		}
		return response;
	}
}
