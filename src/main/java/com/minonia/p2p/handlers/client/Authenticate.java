/*
 * Sends the PIN to the peer's /auth endpoint in a pin header and reports the outcome to an
 * IAuthCallback. When the configuration enables it, the PIN is first replaced by the value from
 * Utilities.md5Hex. No token header is sent because the handler is built with a null token.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Authenticate extends CallbackRequestHandler
{

	private final String pin;
	private final IAuthCallback callback;

	public Authenticate(ILogging logging, IConfiguration configuration, IPeer peer, Encryption encryption, int timeout,
			String pin, IAuthCallback pCallback)
	{
		super(logging, configuration, peer, null, encryption, timeout);
		this.pin = pin;
		this.callback = pCallback;
	}

	public final void execute()
	{
		HttpURLConnection con = null;

		try
		{
			con = openConnection("/auth");
			con.setRequestMethod("GET");

			String lPIN = this.pin;
			if (this.configuration.isPinMd5Enabled())
			{
				lPIN = Utilities.md5Hex(lPIN);
			}
			con.setRequestProperty("pin", lPIN);

			// Uses getResponseCode directly rather than checkResponse, so UNAUTHORIZED gets no
			// special handling here. FORBIDDEN means a wrong PIN and OK or ACCEPTED means success.
			// Any other code goes to onError.
			final int lResponseCode = con.getResponseCode();
			
			
			if ( lResponseCode == HttpStatus.FORBIDDEN.getRequestStatus() )
			{
				//pin was invalid
				this.callback.onAuthFailed();
				return;
			}

			if ( lResponseCode == HttpStatus.ACCEPTED.getRequestStatus() || lResponseCode == HttpStatus.OK.getRequestStatus() )
			{
				this.callback.onAuthenticated();
				return;
			}

			this.callback.onError(new P2PException(new IOException("Unexpected response code: " + lResponseCode)));

		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.callback.onError(new P2PException(e));
		}
		disconnect(con);
	}
	
	

}
