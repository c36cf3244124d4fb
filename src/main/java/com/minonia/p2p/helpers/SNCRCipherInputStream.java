/*
 * Input stream that reads raw bytes from a wrapped stream in chunks, runs each chunk through a
 * Cipher, and hands out the transformed bytes. The read methods drain outBuffer and call
 * fillBuffer only when it is empty. fillBuffer reads one chunk and calls update, and at end of
 * input it calls doFinal once to flush the final padded block.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class SNCRCipherInputStream extends FilterInputStream
{
	static final String TAG = SNCRCipherInputStream.class.getSimpleName();
	
	final ILogging logging;
	final SNCRCipherInputStream$Callback callback;
	/**
	 * Zero turns notifications off, and so does a null callback.
	 */
	final long callbackInterval;
	/**
	 * Counts raw input bytes, not transformed output, and only while notifications are on;
	 * notifiedBytes marks how far notifications have reached.
	 */
	long totalRead;
	long notifiedBytes = 0;
	
	private boolean endOfInput = false;
	private InputStream inputStream;
	private Cipher cipher;
	private byte[] inBuffer;
	private byte[] outBuffer;
	/**
	 * outPos..outLen is the unread window of outBuffer; both start at 0, so the first read fills
	 * the buffer before outBuffer, still null, is touched.
	 */
	private int outPos = 0;
	private int outLen = 0;

	public SNCRCipherInputStream(InputStream istream, Cipher cipher, int bufferSize, long callbackInterval, ILogging logging, SNCRCipherInputStream$Callback callback)
	{
		super(istream);
		inputStream = istream;
		this.cipher = cipher;
		this.callbackInterval = callbackInterval;
		this.callback = callback;
		this.logging = logging;
		// A non-positive size falls back to 64 KiB chunks.
		this.inBuffer = new byte[bufferSize<=0 ? 65536 : bufferSize];
	}

	/**
	 * Reads the next byte of data from this input stream. The value byte is
	 * returned as an <code>int</code> in the range <code>0</code> to
	 * <code>255</code>. If no byte is available because the end of the stream
	 * has been reached, the value <code>-1</code> is returned. This method
	 * blocks until input data is available, the end of the stream is detected,
	 * or an exception is thrown.
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 *         stream is reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException
	{
		if (outPos >= outLen)
		{
			boolean more = false;
			// fillBuffer returns 0 when the cipher is holding input short of a whole block, so the
			// loop keeps reading until it gets output or reaches end of input.
			while (!more)
			{
				int res = fillBuffer();
				if (res == -1)
				{ return -1; } // no more data
				if (res != 0)
				{
					more = true;
				}
			}
		}
		return (int) outBuffer[outPos++] & 0xff;
	}

	/**
	 * Reads up to <code>b.length</code> bytes of data from this input stream
	 * into an array of bytes.
	 */
	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream into an
	 * array of bytes. This method blocks until some input is available. If the
	 * first argument is <code>null,</code> up to <code>len</code> bytes are
	 * read and discarded.
	 *
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes to read.
	 * @return the actual number of bytes read, -1 is returned when the end of
	 *         the stream is reached.
	 * @exception IOException
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (outPos >= outLen)
		{
			boolean more = false;
			while (!more)
			{
				int res = fillBuffer();
				if (res == -1)
				{ return -1; } // no more data
				if (res != 0)
				{
					more = true;
				}
			}
		}
		// This check comes after the fill, so a zero-length request still blocks for data and
		// returns -1 at end of stream.
		if (len <= 0)
		{
			return 0;
		}
		int numToCopy = outLen - outPos;
		if (len < numToCopy)
		{
			numToCopy = len;
		}
		if (b != null)
		{
			System.arraycopy(outBuffer, outPos, b, off, numToCopy);
		}
		outPos += numToCopy;
		
		return numToCopy;
	}

	/**
	 * read next chunk into inputBuffer, and transform it.
	 * 
	 * @return 0 (needs to be called again), -1 (end of input), or nr. of bytes
	 *         stored into outBuffer (&gt;0)
	 * @exception IOException
	 */
	private int fillBuffer() throws IOException
	{
		if (endOfInput)
		{ return -1; }
		int bytesRead = inputStream.read(inBuffer);
		if (bytesRead == -1)
		{
			// we've reached the end of the input
			endOfInput = true;
			try
			{
				// doFinal flushes buffered input and handles padding; a decryption with bad
				// padding or a wrong total length surfaces as an IOException.
				outBuffer = cipher.doFinal();
			}
			catch (IllegalBlockSizeException ibse)
			{
				outBuffer = null;
				throw new IOException(ibse);
			}
			catch (BadPaddingException bpe)
			{
				outBuffer = null;
				throw new IOException(bpe);
			}
			// doFinal may return an empty array, giving outLen 0; the caller then loops, and the
			// next fillBuffer returns -1 because endOfInput is set.
			if (outBuffer != null)
			{
				outPos = 0;
				outLen = outBuffer.length;
				return outLen;
			}
			return -1;
		}

		// we've read 'bytesRead' bytes (>0) from the input
		try
		{
			// update returns null when the input does not complete a block; for AES, 10 bytes in
			// yields no output until 6 more arrive.
			outBuffer = cipher.update(inBuffer, 0, bytesRead);
			// notify the callback each time another callbackInterval bytes have been read
			if(callbackInterval != 0 && this.callback != null)
			{
				totalRead+=bytesRead;
				// At most one notification is sent per chunk. With an interval of 1000 and
				// 4096-byte chunks, each chunk notifies once and advances notifiedBytes by only
				// 1000, so notifications fall further behind totalRead.
				if(notifiedBytes +callbackInterval <=totalRead)
				{
					notifiedBytes += callbackInterval;
					callback.onChunkRead();
				}
			}
		}
		catch (IllegalStateException ise)
		{
			// An IllegalStateException from update is treated as a chunk with no output, so
			// reading continues with the next chunk.
			outBuffer = null;
		}
		outPos = 0;
		if (outBuffer == null)
		{
			outLen = 0;
		} else
		{
			outLen = outBuffer.length;
		}
		return outLen;
	}

	/**
	 * Skips <code>n</code> bytes of input from the bytes that can be read from
	 * this input stream without blocking.
	 *
	 * <p>
	 * Fewer bytes than requested might be skipped. The actual number of bytes
	 * skipped is equal to <code>n</code> or the result of a call to
	 * {@link #available()}, whichever is smaller. If <code>n</code> is less than
	 * zero, no bytes are skipped.
	 *
	 * <p>
	 * The actual number of bytes skipped is returned.
	 *
	 * @param n
	 *            the number of bytes to be skipped.
	 * @return the actual number of bytes skipped.
	 */
	@Override
	public long skip(long n)
	{
		// Skips only bytes already decoded in outBuffer and never reads more input, so it returns
		// 0 whenever the buffer is empty.
		int available = outLen - outPos;
		if (n > available)
		{
			n = available;
		}
		if (n < 0)
		{
			return 0;
		}
		outPos += n;
		return n;
	}

	/**
	 * Returns the number of bytes that can be read from this input stream
	 * without blocking.
	 *
	 * @return the number of bytes that can be read from this input stream
	 *         without blocking.
	 */
	@Override
	public int available()
	{
		// Counts only transformed bytes waiting in outBuffer, not bytes in the wrapped stream or
		// bytes held by the cipher.
		return outLen - outPos;
	}

	/**
	 * Closes this input stream by closing the underlying input stream and
	 * finishing the cipher.
	 *
	 * @exception IOException
	 */
	@Override
	public void close() throws IOException
	{
		inputStream.close();
		try
		{
			// doFinal returns the cipher to its initialized state; padding and block-size failures
			// are ignored because the pending output is discarded.
			cipher.doFinal();
		} catch (BadPaddingException e)
		{} catch (IllegalBlockSizeException e)
		{}
		outPos = 0;
		outLen = 0;
	}

	/**
	 * Tests if this input stream supports the <code>mark</code> and
	 * <code>reset</code> methods, which it does not.
	 *
	 * @return <code>false</code>, since this class does not support the
	 *         <code>mark</code> and <code>reset</code> methods.
	 */
	@Override
	public boolean markSupported()
	{
		return false;
	}
}
