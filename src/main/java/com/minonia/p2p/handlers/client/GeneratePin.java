/*
 * Asks the peer to generate a PIN by writing the given PIN's bytes as the body of a request to
 * /generatePin, then calls onPinGenerated on an OK answer. No token is sent. Any other status
 * becomes a P2PHttpException carrying the code and message and, like an IOException, reaches
 * onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GeneratePin extends CallbackRequestHandler
{

	private final String pin;
	private final IGeneratePinCallback callback;

	public GeneratePin(ILogging logging, IConfiguration configuration, IPeer peer, Encryption encryption, int timeout,
			String pin, IGeneratePinCallback callback)
	{
		super(logging, configuration, peer, null, encryption,timeout);
		this.pin = pin;
		this.callback = callback;
	}


	public final void execute()
	{
		HttpURLConnection con = null;

		try
		{
			con = openConnection("/generatePin");
			con.setRequestMethod("GET");
			con.setDoOutput(true);

			// getBytes uses the platform default charset, so the bytes sent for non-ASCII PINs
			// depend on the JVM's encoding.
			con.getOutputStream().write(this.pin.getBytes());

			final int lResponseCode = con.getResponseCode();
			if (lResponseCode != HttpStatus.OK.getRequestStatus())
			{
				throw new P2PHttpException(lResponseCode, con.getResponseMessage());

			}

			this.callback.onPinGenerated();
		}
		catch(IOException e )
		{
			callback.onError(new P2PException(e));
		}
		catch (P2PException e)
		{
			this.callback.onError(e);
		}
		disconnect(con);
	}
}
