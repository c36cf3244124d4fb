/*
 * Wraps an OutputStream so that a failing write is reported according to network state. The three
 * write methods delegate to the wrapped stream and, on IOException, ask the callback's
 * checkMobileNetwork. False rethrows the error as WrapperIOException around a TransportException
 * with code 1; true rethrows the original. flush and close pass failures through unchanged.
 */
package com.torsavio.android.sync.glue.utils;

import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
	private final OutputStream os;
	private IOStreamCallbackInterface cbImpl;
	
	public OutputStreamWrapper(OutputStream os,IOStreamCallbackInterface cb){
		this.os = os;
		this.cbImpl = cb;
	}
	@Override
	public void close() throws IOException {
		os.close();
	}

	@Override
	public void write(int oneByte) throws IOException {
		try {
			os.write(oneByte);
		} catch (IOException e) {
			if(!cbImpl.checkMobileNetwork()) {
				throw new WrapperIOException(new TransportException(e.getMessage(), e, 1));
			} else throw e;
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
			os.write(buffer);
		} catch (IOException e) {
			if(!cbImpl.checkMobileNetwork()) {
				throw new WrapperIOException(new TransportException(e.getMessage(), e, 1));
			} else throw e;
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			os.write(buffer, offset, count);
		} catch (IOException e) {
			if(!cbImpl.checkMobileNetwork()) {
				throw new WrapperIOException(new TransportException(e.getMessage(), e, 1));
			} else throw e;
		}
	}
	@Override
	public void flush() throws IOException {
		os.flush();
	}
	
	/**
	 * Writes to the returned stream bypass the error mapping.
	 */
	public OutputStream getOutputStream() {
		return os;
	}
}
