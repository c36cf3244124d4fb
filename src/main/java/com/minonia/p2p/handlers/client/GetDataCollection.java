/*
 * Fetches the peer's data collection from /getdatacollection with the session token, parses the
 * whole body as one JSON object into a DataCollection, and passes it to onDataCollected.
 * UNAUTHORIZED goes to onUnauthorized. Other non-OK statuses, I/O failures and JSON parse errors
 * are reported through onError, the last two wrapped in P2PException.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the data collection of the peer.
 * 
 */
public class GetDataCollection extends CallbackRequestHandler
{
	/**
	 * Package-visible and not final, so it can be replaced after construction.
	 */
	IGetDataCollectorCallback		callback;

	public GetDataCollection(ILogging pLogging, IConfiguration pConfiguration,
						       IPeer pPeer, String pToken, Encryption pEnckey, IGetDataCollectorCallback pCallback,
							   int pTimeout)
	{
		super(pLogging, pConfiguration, pPeer, pToken, pEnckey,pTimeout);
		this.callback = pCallback;
	}
	

	public final void execute()
	{
		HttpURLConnection lConnection = null;
		try
		{
			lConnection = this.openConnection("/getdatacollection");
			final int lResponseCode = this.checkResponse(lConnection);
			if (lResponseCode != HttpStatus.OK.getRequestStatus())
			{
				throw new P2PHttpException(lResponseCode,
						lConnection.getResponseMessage());
			}

			// IOUtils.toString buffers the entire body in memory, decoding it with the platform
			// default charset, before parsing.
			JSONObject lJsonObj = new JSONObject(IOUtils.toString(lConnection.getInputStream()));
			DataCollection lDataCollection = new DataCollection(lJsonObj);
			this.callback.onDataCollected(lDataCollection);
		}
		catch (IOException e)
		{
			final P2PException p2pException = new P2PException(e);
			this.callback.onError(p2pException);
		}
		catch (JSONException e)
		{
			final P2PException p2pException = new P2PException(e);
			this.callback.onError(p2pException);
		}
		catch (P2PAuthException e)
		{
			this.callback.onUnauthorized();
		}
		catch (P2PHttpException e)
		{
			this.callback.onError(e);
		}
		catch (P2PException e)
		{
			// Reached by any other P2PException raised inside the try, so no checked failure
			// leaves execute without a callback.
			this.callback.onError(e);
		}

		disconnect(lConnection);
	}

}
