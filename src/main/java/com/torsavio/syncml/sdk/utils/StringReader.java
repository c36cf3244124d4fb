/*
 * Reads characters from an in-memory string, which is built from a byte array using the platform's
 * default charset. The read position is kept in next and the mark in markedNext. close drops the
 * string, so later reads, marks, skips and resets throw IOException.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.Reader;

public class StringReader extends Reader {
  private StringReader(String s) {
    str = s;
    length = s.length();
  }

  public StringReader(byte[] byteArray) {
    this(new String(byteArray));
  }
  
  private void ensureOpen() throws IOException {
    if (str == null) throw new IOException();
  }

  /**
   * Size of the input string.
   */
  private int length;
  /**
   * The position of the next character to be read from the input string.
   */
  private int next;

  /**
   * Starts at 0, so reset without an earlier mark goes back to the beginning; readAheadLimit is
   * not enforced because the whole string stays available.
   */
  private int markedNext;
  /**
   * The string being read.
   */
  private String str;

  public void close() {
    str = null;
  }

  public void mark(int readAheadLimit) throws IOException {
    if (readAheadLimit < 0) throw new IllegalArgumentException();

    ensureOpen();
    markedNext = next;
  }

  public boolean markSupported() {
    return true;
  }

  public int read() throws IOException {
    ensureOpen();
    return next >= length ? -1 : str.charAt(next++);
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
    ensureOpen();
    if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0))
      throw new IndexOutOfBoundsException();
    else if (len == 0) return 0;

    // Returns at most the characters remaining, so with 3 left and len 10 it gives 3, then -1 on
    // the next call.
    if (next >= length) return -1;
    int n = Math.min(length - next, len);
    str.getChars(next, next + n, cbuf, off);
    next += n;
    return n;
  }

  public boolean ready() throws IOException {
    ensureOpen();
    return true;
  }

  public void reset() throws IOException {
    ensureOpen();
    next = markedNext;
  }

  public long skip(long n) throws IOException {
    ensureOpen();
    if (next >= length) return 0;
    long r = Math.min(length - next, n);
    next += r;
    return r;
  }
}
