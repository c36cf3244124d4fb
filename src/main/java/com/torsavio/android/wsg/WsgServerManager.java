/*
 * Runs one WSG HTTP exchange through a Transport and returns the response body as a string.
 * sendRequest stores the request bytes and calls the inherited transfer. doRequest, the overridden
 * hook, posts those bytes when connectionInfo.hasBody is set or else just connects. It then wraps
 * the stream in a GZIP reader when the content encoding is gzip and copies it into responseBuffer.
 * On a 301 or 302 redirect it points the connection at the new location and runs again, marking a
 * 301 so that WsgService can store the new URL.
 */
package com.torsavio.android.wsg;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.NetworkConnection;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class WsgServerManager extends NetworkConnection{

	private final WsgConnectionInfo connectionInfo;
	private final Transport transport;

	/**
	 * Set only while sendRequest runs, and cleared in its finally block.
	 */
	private byte[] requestBody;
	private ResponseParserHandler parserHandler;
	/** Response data */
	private final ByteArrayOutputStream responseBuffer;

	private final Vector<Object> items;

	public WsgServerManager(Transport transport, ConnectionInfo connectionInfo, ResponseParserHandler responseParserHandler) {
		this.transport = transport;
		// The cast requires a WsgConnectionInfo; any other ConnectionInfo throws
		// ClassCastException here.
		this.connectionInfo = (WsgConnectionInfo) connectionInfo;
		items = new Vector<Object>();
		responseBuffer = new ByteArrayOutputStream(256);
		this.parserHandler=responseParserHandler;
	}

	/**
	 * Sends the message and returns the response body.
	 */
	public final String sendRequest(final ProgressListener progress, String message)
			throws OperationCancelledException, TransportException {
		// getBytes uses the platform default charset.
		requestBody = message.getBytes();
		try {
			transfer(progress);
			// Decoded with the platform default charset. If transfer throws, this line is skipped
			// and the exception propagates, but requestBody is still cleared.
			return new String(responseBuffer.toByteArray());
		} finally {
			requestBody = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void doRequest() throws TransportException {

		// Each read call copies at most 32 bytes.
		byte[] buffer = new byte[32];

		try {

			synchronized (this) {
				if (!isWorkerCurrent()) {
					return;
				}
				// The buffer is reset under the same lock that readStream writes under, so each
				// attempt, redirect retries included, starts from an empty buffer.
				responseBuffer.reset();
			}

			if (connectionInfo.hasBody) 
			{
				transport.prepareWsgPost(connectionInfo, requestBody);
				InputStream in;
				if (isGzipEncoded(connectionInfo))
					in = new GZIPInputStream(transport.exchange());
				else
					in = transport.exchange();
				
				readStream(in, buffer);
			}
			else
			{
				InputStream in;
				if (isGzipEncoded(connectionInfo))
					in = new GZIPInputStream(transport.prepareAndConnect(connectionInfo));
				else
					in = transport.prepareAndConnect(connectionInfo);
				
				readStream(in, buffer);
			}
			
		} catch (IOException ioe) {
			throw new TransportException("I/O operation failed", ioe);		

		} catch (HttpException e) {

			// follow 302 and 301 redirects
			if (e.getStatusCode() != HttpURLConnection.HTTP_MOVED_TEMP && e.getStatusCode() != HttpURLConnection.HTTP_MOVED_PERM) {
				throw e;
			}

			// Only a permanent redirect sets the url-changed flag that WsgService checks.
			if (e.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM) {
				connectionInfo.setUrlChanged(true);
			}

			String location = Utils.resolveUrl(connectionInfo.getUrl(), (String) e.getHeader("Location"));
			connectionInfo.setUrl(location);
			// The transport is closed before the recursive call so that the retry opens a new
			// connection to the updated URL.
			transport.close();
			doRequest();

		} catch (TransportException te) {
			te.printStackTrace();

			throw new TransportException("HTTP response code is not OK (" + te.getExceptionDetail() + ")", new IOException(), te.getExceptionDetail());
		}

	}


	private void readStream(InputStream in, byte[] buffer) throws IOException {
		int numberOfBytes;
		// read returns -1 at end of stream. If the worker stops being current, copying ends early
		// and the buffer keeps only what was read so far.
		while ((numberOfBytes = in.read(buffer)) != -1) {
			synchronized (this) {
				if (isWorkerCurrent()) {
					responseBuffer.write(buffer, 0, numberOfBytes);
				} else {
					break;
				}
			}
		}		
	}
	/** {@inheritDoc} */
	@Override
	public final void close() {
		transport.close();
	}

	public final WsgConnectionInfo waitCycle() {
		return connectionInfo;
	}

	private static boolean isGzipEncoded(WsgConnectionInfo connInfo) {
		// Only the exact lowercase string gzip counts; a null encoding means a plain stream.
		return connInfo.getContentEncoding() != null && connInfo.getContentEncoding().equals("gzip");
	}

	public final ResponseParserHandler getParserHandler() {
		return parserHandler;
	}

}
