/*
 * Requests messages of one type from a peer and hands the decrypted body to an
 * IGetMessagesCallback. execute can validate a start/end range and send it as a content-range
 * header, and always sends a message-type header. The status is then mapped: 416 signals
 * completion, 200 delivers the stream, and anything else becomes an error. Validation, I/O, auth
 * and status failures each end in one callback before the connection is released.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser$Range;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class GetMessages extends CallbackRequestHandler
{
	/**
	 * -1 marks a bound as unset, and when both are unset no content-range header is sent.
	 */
	private int start = -1;
	private int end = -1;
	private final IGetMessagesCallback callback;
	private final String messageType;

	private GetMessages(final ILogging logging, final IConfiguration configuration, IPeer peer, String address, Encryption encryption, int timeout, int rangeStart, int rangeEnd, String type, final IGetMessagesCallback messagesCallback)
	{
		super(logging, configuration, peer, address, encryption, timeout);
		start = -1;
		end = -1;
		callback = messagesCallback;
		messageType = type;
	}

	public GetMessages(final ILogging logging, final IConfiguration configuration, IPeer peer, String address, Encryption encryption, int timeout, String type, final IGetMessagesCallback messagesCallback)
	{
		this(logging, configuration, peer, address, encryption, timeout, -1, -1, type, messagesCallback);

	}

	public final void execute()
	{
		HttpURLConnection httpUrlConnection = null;
		try
		{
			String range = null;
			// Start must be 0 or more, and end, if set, must be greater than start. Start 5 with
			// end 10 passes, and start 5 with end -1 gives an open-ended range. Start 5 with end
			// 5, or start -1 with end 10, throws.
			if ((start != -1) || (end != -1))
			{
				if (start <= -1)
				{
					throw new IllegalArgumentException("Ranges are incorrect");
				}
				if ((end > -1) && (end <= start))
				{
					throw new IllegalArgumentException("Ranges are incorrect");
				}
				range = new RangeParser$Range(start, end).toString();
			}

			httpUrlConnection = openConnection("/getmessages");
			if (range != null)
			{
				httpUrlConnection.setRequestProperty("content-range", range);
			}
			// The message-type header is sent on every request, even when messageType is null.
			httpUrlConnection.setRequestProperty("message-type", messageType);
			int status = checkResponse(httpUrlConnection);
			// 416 is taken to mean that no more messages remain, and it is reported as completion
			// rather than as an error.
			if (status == HttpStatus.RANGE_NOT_SATISFIABLE.getRequestStatus())
			{
				callback.onMessagesComplete();
			}
			else if (status == HttpStatus.OK.getRequestStatus())
			{
				DataInputStream inputStream = decryptInput(httpUrlConnection.getInputStream());
				callback.onMessagesReceived(inputStream);
			}
			else
			{
				// Unexpected statuses are thrown so that the generic catch below turns them into
				// onError; a 500 yields an exception whose message is "500".
				throw new Exception(String.valueOf(status));
			}
		}
		catch (IOException e1)
		{
			callback.onError(new P2PException(e1));
		}
		catch (P2PAuthException e2)
		{
			callback.onUnauthorized();
		}
		catch (Exception e)
		{
			// This branch takes the range IllegalArgumentException and the status exception from
			// above. The narrower catches come first, so I/O and auth failures keep their own
			// handling.
			callback.onError(new P2PException(e));
		}
		disconnect(httpUrlConnection);
	}
}
