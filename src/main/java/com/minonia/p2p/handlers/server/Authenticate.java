/*
 * Answers a client's PIN check. When no server PIN is configured, handle accepts every request
 * with 200. Otherwise it compares the pin request header with the server PIN and returns 202 on a
 * match and 403 in all other cases. The server PIN is first hashed to MD5 hex when the
 * configuration enables that.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine$Response;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.util.Map;

public class Authenticate extends ResponseHandler
{
	private final String pin;

	public Authenticate(final ILogging logging, final IConfiguration configuration, final IServerCallback serverCallback, Encryption encryption, final String serverPin, Map<String, String> headers)
	{
		super(logging, configuration, serverCallback, null, encryption, headers);
		pin = serverPin;
	}

	@Override
	public final HttpEngine$Response authorizeAndHandle()
	{
		// Calls handle directly, so whatever authorization the base class performs before handling
		// is bypassed for this request.
		return handle();
	}

	@Override
	public final HttpEngine$Response handle()
	{
		logging.logMessage("auth requested");
		HttpEngine$Response responceBody;
		// A null PIN means authentication is open, and the reply is 200 rather than the 202 used
		// for a real match.
		if(pin == null) {
			responceBody = buildTextResponse(HttpStatus.OK, "", "Success");
			return responceBody;
		}
		if (headers.containsKey("pin"))
		{
			String clientPin = headers.get("pin");
			String serverPin = pin;
			if (configuration.isPinMd5Enabled())
				serverPin = Utilities.md5Hex(serverPin);
			// The comparison ignores case, so an uppercase and a lowercase hex digest both match.
			// With MD5 enabled, the client must send the hex MD5 of the PIN, not the PIN itself.
			if (serverPin.compareToIgnoreCase(clientPin) == 0)
			{
				responceBody = buildTextResponse(HttpStatus.ACCEPTED, "", "Success");
				return responceBody;
			}
		}
		// A missing pin header and a wrong PIN both end here with 403.
		responceBody = buildTextResponse(HttpStatus.FORBIDDEN, "", "auth failed");
		return responceBody;
	}
}
