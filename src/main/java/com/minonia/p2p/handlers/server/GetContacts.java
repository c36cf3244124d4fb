/*
 * Serves the contact list as encrypted JSON. handle takes Contact[] from the server callback and
 * answers 404 for null. Otherwise it converts the contacts with JSONHelper, indents them by one
 * space, encrypts the bytes with encryptInput and streams them as application/json.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetContacts extends ResponseHandler
{
	public GetContacts(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, String uri, Encryption encryption, Map<String, String> headers)
	{
		super(logging, configuration, serverCallback, uri, encryption, headers);
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("getContacts requested");
		HttpEngine$Response response;
		Contact[] contacts;
		contacts = callback.getContacts();
		// A null array is the only case answered with 404.
		if (contacts == null) {
			response = buildTextResponse(HttpStatus.NOT_FOUND, "", "Not found");
			return response;
		}

		try {
			JSONHelper jsonHelper = new JSONHelper();
			JSONArray jsonArray = jsonHelper.contactsToJson(contacts);
			String jsonContactsString = jsonArray.toString(1);
			// getBytes uses the platform default charset for the JSON text.
			ByteArrayInputStream stringInputStream = new ByteArrayInputStream(jsonContactsString.getBytes());
			// The response carries the encrypted form of the JSON bytes.
			DataInputStream bufferedInputStream =  new DataInputStream(encryptInput(stringInputStream));
			// Build response
			response = buildStreamResponse(HttpStatus.OK, "application/json", bufferedInputStream);

		}catch (JSONException e){
			// Only JSONException is turned into internalError. Other exceptions, from the callback
			// or from encryption, propagate to the caller of handle.
			e.printStackTrace();
			response = internalError();
		}
		return response;
	}
}
