/*
 * Fetches a peer's message attachments over one connection and reports the result to an
 * IGetMessageAttachmentsCallback. execute opens /getmessageattachments and lets checkResponse
 * classify the reply. Each handled outcome ends in exactly one callback: complete, received with a
 * decrypted stream, error, or unauthorized. The connection is released afterwards.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class GetMessageAttachments extends CallbackRequestHandler
{
	private final IGetMessageAttachmentsCallback callback;

	public GetMessageAttachments(final ILogging logging, final IConfiguration configuration, IPeer peer, String address, Encryption encryption, int timeout, final IGetMessageAttachmentsCallback attachmentsCallback)
	{
		super(logging, configuration, peer, address, encryption, timeout);
		callback = attachmentsCallback;
	}

	public final void execute()
	{
		HttpURLConnection httpURLConnection = null;
		try
		{
			httpURLConnection = openConnection("/getmessageattachments");
			int status = checkResponse(httpURLConnection);
			// A 204 reply ends the exchange without reading any body.
			if (status == HttpStatus.NO_CONTENT.getRequestStatus())
			{
				callback.onAttachmentsComplete();
			}
			else if (status == HttpStatus.OK.getRequestStatus())
			{
				InputStream inputStream = httpURLConnection.getInputStream();
				// onAttachmentsReceived runs before disconnect below, so the decrypted stream is
				// read while the connection is still open.
				DataInputStream dataInputStream = decryptInput(inputStream);
				callback.onAttachmentsReceived(dataInputStream);
			}
			else
			{
				// Any other status, for example 500, becomes an error whose message is just the
				// numeric code, here "500".
				P2PException p2PException = new P2PException(String.valueOf(status));
				callback.onError(p2PException);
			}
		}
		catch (IOException ioException)
		{
			P2PException p2PException = new P2PException(ioException);
			callback.onError(p2PException);
		}
		catch (P2PAuthException p2PAuthException)
		{
			// Authorization failures go to onUnauthorized rather than onError.
			callback.onUnauthorized();
		}
		disconnect(httpURLConnection);
	}
}
