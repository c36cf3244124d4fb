/*
 * Wraps an InputStream so that reads and skips stop after a given number of bytes. Once the count
 * left reaches zero, reads report end of stream (-1) even if the wrapped stream has more data.
 * close closes the wrapped stream.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

  private InputStream in;
  private long left;

  public LimitedInputStream(InputStream in, long left) {
    this.in = in;
    this.left = left;
  }

  @Override
  public int available() throws IOException {
    return in.available();
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  @Override
  public int read() throws IOException {
    int value;
    if (left != 0) {
      left--;
      value = in.read();
    } else {
      value = -1;
    }
    return value;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int lenRead;
    if (left != 0) {
      // Asks for at most left bytes; for example, with left 3 and len 10 it reads up to 3.
      lenRead = in.read(b, off, left <= len ? (int) left : len);
      left -= lenRead;
    } else {
      lenRead = -1;
    }
    return lenRead;
  }

  @Override
  public long skip(long n) throws IOException {
    long lenRead = in.skip(left <= n ? left : n);
    left -= lenRead;
    return lenRead;
  }

}
