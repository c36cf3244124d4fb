/*
 * Serves contact vCards. handle passes all request headers to callback.getContactsInfo and answers
 * 204 when the result is null or holds no contacts. Otherwise it streams the result's data as
 * text/x-vcard through bufferStream and adds a count header. Any exception becomes an internal
 * error response.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.util.Map;

public class GetContactCards extends ResponseHandler
{
	public GetContactCards(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers);
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("getContactsCards requested");
		HttpEngine$Response response;
		try
		{
			// The whole header map is forwarded, so the callback can read any request header it
			// needs.
			GetContactsInfo contactsResult =  callback.getContactsInfo(headers);
			// Null and a zero count are treated the same and get 204 with no stream.
			if ((contactsResult == null) || (contactsResult.getContactCount() == 0))
			{
				response = new HttpEngine$Response(HttpStatus.NO_CONTENT, "", "No contacts available");
			} else {

				DataInputStream byteInputBufferedStream = contactsResult.getStream();
				response = buildStreamResponse(HttpStatus.OK, "text/x-vcard", bufferStream(byteInputBufferedStream));
				// The count header tells the client how many cards the stream holds; 12 contacts
				// gives count 12.
				response.addHeader("count", String.valueOf(contactsResult.getContactCount()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = internalError();
		}

		return response;
	}
}
