/*
 * Requests a page of items from /getitems with refresh and limit query parameters and routes the
 * answer by status. On OK or SERVICE_READY, the body is decrypted, parsed into an ItemCollection
 * by JSONHelper and delivered to onItemCollectionReceived. MULTI_STATUS signals completion through
 * onItemCollectionComplete, with no body read. Any other status becomes a P2PHttpException.
 * Checked failures all reach the callback rather than escaping execute.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends CallbackRequestHandler
{

	private final int limit;
	private final IItemCollectionCallback callback;
	private final boolean refresh;

	public GetItems(ILogging pLogging, IConfiguration pConfiguration, IPeer pPeer, String pToken, Encryption pEnckey,
			int pTimeOut, int pLimit, boolean pRefresh, IItemCollectionCallback pCallback)
	{
		super(pLogging, pConfiguration, pPeer, pToken, pEnckey, pTimeOut);
		this.limit = pLimit;
		this.refresh = pRefresh;
		this.callback = pCallback;

	}

	public final void execute()
	{
		HttpURLConnection lConnection = null;
		try
		{
			
			// With refresh true and limit 50 the path is "/getitems?refresh=true&limit=50"; the
			// limit is sent as given, with no range check.
			StringBuilder lRequestPath = new StringBuilder();
			lRequestPath.append("/getitems");
			lRequestPath.append("?");
			lRequestPath.append("refresh")
						.append("=")
						.append(refresh ? "true" : "false");
			lRequestPath.append("&");
			lRequestPath.append("limit")
							.append("=")
							.append(this.limit);
			
			lConnection = this.openConnection( lRequestPath.toString() );
			final int lResponseCode = this.checkResponse(lConnection);
			// The inner check runs only for codes other than OK and SERVICE_READY, so MULTI_STATUS
			// is the only other code that avoids an exception.
			if (lResponseCode != HttpStatus.OK.getRequestStatus() && lResponseCode != HttpStatus.SERVICE_READY.getRequestStatus())
			{
				if ( lResponseCode != HttpStatus.MULTI_STATUS.getRequestStatus())
				{
					throw new P2PHttpException(lResponseCode, lConnection.getResponseMessage());
				}
				this.callback.onItemCollectionComplete();
			}
			else
			{
				// Reads through openInputStream, which applies decryptInput before the text is
				// buffered and parsed.
				JSONObject lJsonObj = new JSONObject(IOUtils.toString(this.openInputStream(lConnection)));
				JSONHelper jsonHelper = new JSONHelper();
				ItemCollection lItemCollection = jsonHelper.fromJson(lJsonObj);
				// A null from fromJson is raised as a P2PException, which the last handler sends
				// to onError.
				if ( lItemCollection == null )
				{
					throw new P2PException("Item collection is null");
				}

				this.callback.onItemCollectionReceived(lItemCollection);
			}
		}
		catch (IOException e)
		{
			this.callback.onError(new P2PException(e));
		}
		catch (JSONException e)
		{
			this.callback.onError(new P2PException(e));
		}
		catch (P2PAuthException e)
		{
			this.callback.onUnauthorized();
		}
		catch (P2PJsonException e)
		{
			this.callback.onError(e);
		}
		catch (P2PHttpException e)
		{
			this.callback.onError(e);
		}
		catch (P2PException e)
		{
			this.callback.onError(e);
		}
		disconnect(lConnection);
	}

}
