/*
 * Posts a Status to a peer and reports the outcome through an IMessageCallback. execute opens
 * /setglobalstatus as a POST and serializes the status to JSON. The JSON travels in a status
 * request header, and the code accepts 202 or the SERVICE_READY code as success. I/O, JSON and P2P
 * failures are printed and passed to onError, after which the connection is released.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SetGlobalStatus extends CallbackRequestHandler
{
	private final Status status;
	private final IMessageCallback callback;

	public SetGlobalStatus(ILogging logging, IConfiguration configuration, IPeer peer, String address, Encryption encryption, int timeout, Status globalStatus, IMessageCallback messageCallback)
	{
		super(logging, configuration, peer, address, encryption, timeout);
		status = globalStatus;
		callback = messageCallback;
	}

	public final void execute()
	{
		HttpURLConnection httpUrlConnection = null;
		try
		{
			httpUrlConnection = openConnection("/setglobalstatus");
			// The connect phase uses the timeout field inherited from the base handler.
			httpUrlConnection.setConnectTimeout(timeout);
			httpUrlConnection.setRequestMethod("POST");
			JSONObject localJSONObject = Status.asJson(status);
			String statusText = localJSONObject.toString();
			// The JSON text is sent as a header value, and no request body is ever written.
			httpUrlConnection.setRequestProperty("status", statusText);
			// This local shadows the status field, which is no longer needed once serialized.
			// getResponseCode is what actually sends the request.
			int status = httpUrlConnection.getResponseCode();
			// SERVICE_READY counts as success alongside 202; any other code is raised with the
			// server's response message.
			if (
					   (status != HttpStatus.ACCEPTED.getRequestStatus())
					&& (status != HttpStatus.SERVICE_READY.getRequestStatus()))
			{
				throw new P2PHttpException(status, httpUrlConnection.getResponseMessage());
			}
			callback.onMessageSent();
		}
		catch (IOException e)
		{
			// Each failure branch prints its stack trace before reporting to the callback.
			e.printStackTrace();
			callback.onError(new P2PException(e));
		}
		catch (P2PException localP2PException)
		{
			localP2PException.printStackTrace();
			callback.onError(localP2PException);
		}
		catch (JSONException localJSONException)
		{
			localJSONException.printStackTrace();
			callback.onError(new P2PException(localJSONException));
		}
		disconnect(httpUrlConnection);
	}
}
