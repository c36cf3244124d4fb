/*
 * Wraps an InputStream so that a failing read is reported according to network state. The three
 * read methods pass straight through to the wrapped stream. On IOException they ask the callback's
 * checkMobileNetwork: false rethrows the error as WrapperIOException around a TransportException
 * with code 1, and true rethrows the original exception. skip, available, mark, reset and close
 * pass through with no such mapping.
 */
package com.torsavio.android.sync.glue.utils;

import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends InputStream {
	private InputStream is;
	private IOStreamCallbackInterface cbImpl;
	public InputStreamWrapper(InputStream is,IOStreamCallbackInterface cb){
		this.is = is;
		this.cbImpl = cb;
	}
	@Override
	public void close() throws IOException {
		is.close();
	}

	@Override
	public int read() throws IOException {
		try {
			return is.read();
		} catch (IOException e) {
			// The callback is consulted only after a read has failed, once for each failing call,
			// not before reading.
			if(!cbImpl.checkMobileNetwork()){
				throw new WrapperIOException(new TransportException(e.getMessage(), e, 1));
			}else throw e;
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			return is.read(buffer);
		} catch (IOException e) {
			if(!cbImpl.checkMobileNetwork()){
				throw new WrapperIOException(new TransportException(e.getMessage(), e, 1));
			}else throw e;
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			return is.read(buffer, offset, length);
		} catch (IOException e) {
			if(!cbImpl.checkMobileNetwork()) {
				throw new WrapperIOException(new TransportException(e.getMessage(), e, 1));
			} else throw e;
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return is.skip(byteCount);
	}

	@Override
	public int available() throws IOException {
		return is.available();
	}

	@Override
	public synchronized void mark(int readlimit) {
		is.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		is.reset();
	}

	@Override
	public boolean markSupported() {
		return is.markSupported();
	}
	
	/**
	 * Reading from the returned stream bypasses the error mapping.
	 */
	public InputStream getInputStream() {
		return is;
	}
}
