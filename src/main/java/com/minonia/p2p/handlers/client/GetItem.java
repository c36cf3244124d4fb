/*
 * Downloads one item's content from /getItemContent, identified by the item's id, and passes the
 * decrypted stream to onItemReceived. A status header is sent only when a status was given.
 * UNAUTHORIZED goes to onUnauthorized; other non-OK codes and I/O failures go to onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItem extends GetItemContent
{

	private final Status status;
	private final IGetItemCallback callback;
	

	public GetItem(ILogging logging, IConfiguration configuration, IPeer peer, String token, Status status,
			Encryption encryption, int timeout, Item item, IGetItemCallback pCallback)
	{
		super(logging, configuration, peer, token, encryption,timeout, item);
		this.status = status;
		this.callback = pCallback;
	}

	public final void execute()
	{
		HttpURLConnection con = null;
		try
		{
			// No method is set, so HttpURLConnection's default GET is used; an item with id 42
			// gives "/getItemContent?id=42".
			con = openConnection("/getItemContent?id=" + this.item.getId());

			// A null status omits the header altogether.
			if (this.status != null)
			{
				con.setRequestProperty("status", this.status.toString());
			}

			final int lResponseCode = checkResponse(con);
			if (lResponseCode != HttpStatus.OK.getRequestStatus())
			{
				throw new P2PHttpException(lResponseCode, con.getResponseMessage());
			}

			// The stream must be consumed inside the callback, since the connection is
			// disconnected as soon as it returns.
			this.callback.onItemReceived(decryptInput(con.getInputStream()));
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

		disconnect(con);
	}
}
