/*
 * Asks a peer for a ping payload of a requested length and saves the decrypted reply to a local
 * file. execute builds /ping with the length as a query parameter and requires a 200 status. It
 * then copies the decrypted stream into filePath and reports completion. Any exception, including
 * a non-200 status or a file error, is passed to onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

public class Ping extends CallbackRequestHandler
{
	private final IRequestCallback callback;
	private final int length;
	private final String filePath;

	public Ping(final ILogging logging, final IConfiguration configuration, final IPeer peer, final String address, final Encryption encryption, final int timeout, final IRequestCallback requestCallback, int pingLength, String outputPath)
	{
		super(logging, configuration, peer, address, encryption, timeout);
		callback = requestCallback;
		length  = pingLength;
		filePath = outputPath;
	}

	public final void execute()
	{

		HttpURLConnection httpUrlConnection = null;

		try
		{
			String uri = "/ping?length=" + length;
			httpUrlConnection = openConnection(uri);
			// The status is read directly, without checkResponse, so any non-200 reply, 401
			// included, is raised as P2PHttpException with the server's message.
			int status = httpUrlConnection.getResponseCode();
			if (status != HttpStatus.OK.getRequestStatus())
			{
				throw new P2PHttpException(status, httpUrlConnection.getResponseMessage());
			}
			// The file is created only after the status check passes, so a rejected request
			// creates nothing. An existing file at filePath is overwritten.
			DataOutputStream outStream = new DataOutputStream(new FileOutputStream(filePath));
			try
			{
				InputStream inputStream = httpUrlConnection.getInputStream();
				DataInputStream inputDataStream = decryptInput(inputStream);
				IOUtils.copy(inputDataStream, outStream);
			}
			finally
			{
				// Closing in finally releases the file handle even if decryption or copying fails,
				// and that failure still reaches onError.
				outStream.close();
			}
			callback.onRequestComplete();
		}
		catch (Exception e1)
		{
			callback.onError(new P2PException(e1));
		}

		disconnect(httpUrlConnection);
	}
}
