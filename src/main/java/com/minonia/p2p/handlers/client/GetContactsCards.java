/*
 * Requests /getContactsCards with the session token and hands the decrypted response stream to
 * onCardsReceived. An UNAUTHORIZED answer, detected by checkResponse, goes to onUnauthorized. Any
 * other non-OK status becomes a P2PHttpException and, like an I/O failure, goes to onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetContactsCards extends CallbackRequestHandler
{
	private final IGetContactsCardsCallback callback;

	public GetContactsCards(ILogging logging, IConfiguration configuration, IPeer peer, String token, Encryption encryption,
			int timeout, IGetContactsCardsCallback callback)
	{
		super(logging, configuration, peer, token, encryption,timeout);
		this.callback = callback;
	}

	public final void execute()
	{
		HttpURLConnection lConnection = null;
		try
		{
			lConnection = this.openConnection("/getContactsCards");
			// This call sends the request; openConnection has already set the token header.
			final int lResponseCode = this.checkResponse(lConnection);
			if (lResponseCode != HttpStatus.OK.getRequestStatus())
			{
				throw new P2PHttpException(lResponseCode, lConnection.getResponseMessage());
			}
			// the count header is parsed but its value is not used
			try
			{
				Integer.parseInt(lConnection.getHeaderField("count"));
			}
			catch (NumberFormatException ignore)
			{
			}

			// The connection is disconnected right after this callback returns, so the callback
			// must read the stream before returning.
			this.callback.onCardsReceived(this.decryptInput(lConnection.getInputStream()));
		}
		catch (IOException e)
		{
			this.callback.onError(new P2PException(e));
		}
		catch (P2PAuthException e)
		{
			this.callback.onUnauthorized();
		}
		catch (P2PHttpException e)
		{
			this.callback.onError(e);
		}

		disconnect(lConnection);
	}

}
