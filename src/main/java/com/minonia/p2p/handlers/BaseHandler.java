/*
 * Shared base for HTTP requests to a peer: it builds the connection URL from the peer's address
 * and port, attaches identity, token and extra headers, and applies the timeout. Subclasses call
 * openConnection, then checkResponse to send the request and turn UNAUTHORIZED into an exception,
 * then read the body through decryptInput or openInputStream. When an Encryption is supplied,
 * streams are wrapped by Encryption's encrypt or decrypt stream using the configured buffer size
 * and the offset and callback stored by setCallback. With none, streams pass through unchanged.
 */
package com.minonia.p2p.handlers;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.SNCRCipherInputStream$Callback;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public abstract class BaseHandler
{
	protected final ILogging logging;

	final protected IPeer peer;

	protected IConfiguration configuration;
	/**
	 * Used for both connect and read timeouts; the four-argument constructor passes 0, which
	 * HttpURLConnection treats as no timeout.
	 */
	protected final int timeout;
	private final Encryption encryption;
	protected final String token;

	protected HttpURLConnection connection = null;
	/**
	 * These start as 0 and null and are read each time a stream is wrapped, so setCallback must
	 * run before the request whose stream should use them.
	 */
	long offset;
	SNCRCipherInputStream$Callback callback;

	protected BaseHandler(ILogging pLogging, IConfiguration pConfiguration, String pToken, Encryption pencryption,
			IPeer pPeer, int pTimeOut)
	{
		this.logging = pLogging;
		this.configuration = pConfiguration;
		this.token = pToken;
		this.encryption = pencryption;
		this.peer = pPeer;
		this.timeout = pTimeOut;
	}

	/**
	 * Leaves peer null, so openConnection, which reads the peer's address and port, needs one of
	 * the other constructors.
	 */
	protected BaseHandler(ILogging pLogging, IConfiguration pConfiguration, String pToken, Encryption pencryption)
	{
		this(pLogging, pConfiguration, pToken, pencryption, null, 0);
	}

	protected final InputStream encryptInput(final InputStream in)
	{
		return encryption == null ? in : Encryption.encryptStream(in, configuration.getBufferSize(), offset, logging,
				callback);
	}

	protected final DataInputStream decryptInput(final InputStream in)
	{
		return new DataInputStream(encryption == null ? in : Encryption.decryptStream(in, configuration.getBufferSize(),
				offset, logging, callback));
	}

	public final void setCallback(long pOffset, SNCRCipherInputStream$Callback pCallback)
	{
		this.offset = pOffset;
		this.callback = pCallback;
	}

	protected static void disconnect(HttpURLConnection con)
	{
		if (con != null)
		{
			try
			{
				con.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected final HttpURLConnection openConnection(String pUrl) throws IOException
	{
		StringBuilder lburl = new StringBuilder();
		lburl.append("http://").append(this.peer.getAddress()).append(":").append(this.peer.getPort());
		if (pUrl != null)
		{
			lburl.append(pUrl);
		}

		HttpURLConnection lConnection = (HttpURLConnection) new URL(lburl.toString()).openConnection();
		lConnection.setRequestProperty("ApiVersion", this.configuration.getVersion());
		if (this.configuration.getInstanceIdentity() != null)
		{
			if (this.configuration.getInstanceIdentity().getOs() != Os.unknown)
			{
				lConnection.setRequestProperty("os", this.configuration.getInstanceIdentity().getOs().toString());
			}

			if (this.configuration.getInstanceIdentity().getClientIdentifier() != null)
			{
				lConnection.setRequestProperty("client-identifier",
						this.configuration.getInstanceIdentity().getClientIdentifier());
			}

			if (this.configuration.getInstanceIdentity().getUserAgent() != null)
			{
				lConnection.setRequestProperty("user-agent", this.configuration.getInstanceIdentity().getUserAgent());
			}
		}
		if (this.token != null)
		{
			lConnection.setRequestProperty("token", this.token);
		}
		
		// Extra headers are set last, so one with the same key as an earlier header replaces it.
		if (this.configuration.getExtraHeaders() != null)
		{
			for (Map.Entry<String, String> lHeader : this.configuration.getExtraHeaders().entrySet())
			{
				lConnection.setRequestProperty(lHeader.getKey(), lHeader.getValue());
			}
		}
		lConnection.setConnectTimeout(timeout);
		lConnection.setReadTimeout(timeout);

		return lConnection;
	}

	protected final int checkResponse(HttpURLConnection con) throws P2PAuthException, IOException
	{
		if (this.token != null)
		{
			con.setRequestProperty("token", this.token);
		}

		// getResponseCode sends the request; only UNAUTHORIZED becomes an exception, and every
		// other code is returned for the caller to judge.
		int lCode = con.getResponseCode();

		if (lCode == HttpStatus.UNAUTHORIZED.getRequestStatus())
		{
			throw new P2PAuthException();
		}

		return lCode;
	}

	protected final InputStream openInputStream(HttpURLConnection con) throws IOException
	{
		InputStream is;
		this.configuration.isEnabled();
		is = decryptInput(con.getInputStream());
		return new DataInputStream(is);
	}
}
