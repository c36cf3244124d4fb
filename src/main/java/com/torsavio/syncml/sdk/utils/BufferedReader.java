/*
 * Buffers characters from an underlying Reader in a char array, and calls fill to refill the array
 * when it is used up. Single-char reads, bulk reads, line reads and skips are all served from the
 * window between nextChar and nChars. A line that ends in a carriage return sets skipLF, so
 * whichever read comes next drops a following line feed and CR LF counts as one line end. Mark and
 * reset keep a marked span alive across refills by moving it to the front of the buffer until
 * readAheadLimit characters have been passed. After close, the reading, marking and skipping
 * methods throw IOException.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.Reader;

public class BufferedReader extends Reader {
  private Reader in;
  private char cb[];
  /**
   * Valid characters occupy cb from nextChar up to nChars; when nextChar >= nChars the buffer is
   * empty and must be refilled.
   */
  private int nChars, nextChar;

  public BufferedReader(Reader in) {
    this(in, 8192);
  }
  private BufferedReader(Reader in, int sz) {
    super(in);
    this.in = in;
    // The buffer starts at 8192 characters and grows only when fill has to keep a marked span
    // longer than that.
    cb = new char[8192];
    nextChar = nChars = 0;
  }

  private void ensureOpen() throws IOException {
    if (in == null) throw new IOException();
  }

  /**
   * On end of stream nextChar and nChars are left equal, and callers test that as EOF.
   */
  private void fill() throws IOException {
    int dst;
    if (markedChar < 0) {
      dst = 0;
    } else {
      int delta = nextChar - markedChar;
      // Once reading has moved readAheadLimit characters past the mark, the mark is dropped and
      // reset will throw.
      if (delta >= readAheadLimit) {
        markedChar = INVALIDATED;
        readAheadLimit = 0;
        dst = 0;
      } else {
        // Moves the characters from the mark up to the read position to index 0 so that reset can
        // still return to them, copying them into a new readAheadLimit-sized array when the limit
        // is larger than the buffer.
        if (readAheadLimit <= cb.length) {
          System.arraycopy(cb, markedChar, cb, 0, delta);
          markedChar = 0;
          dst = delta;
        } else {
          char ncb[] = new char[readAheadLimit];
          System.arraycopy(cb, markedChar, ncb, 0, delta);
          cb = ncb;
          markedChar = 0;
          dst = delta;
        }
        nextChar = nChars = delta;
      }
    }
    int n;
    // A zero-length read is retried, so the loop ends only with data or -1.
    do {
      n = in.read(cb, dst, cb.length - dst);
    } while (n == 0);
    if (n > 0) {
      nChars = dst + n;
      nextChar = dst;
    }
  }

  public int read() throws IOException {
    ensureOpen();
    for (;;) {
      if (nextChar >= nChars) {
        fill();
        if (nextChar >= nChars) return -1;
      }
      // Drops a line feed that directly follows a carriage return at which readLine ended.
      if (skipLF) {
        skipLF = false;
        if (cb[nextChar] == '\n') {
          nextChar++;
          continue;
        }
      }
      return cb[nextChar++];
    }
  }

  private int read1(char[] cbuf, int off, int len) throws IOException {
    if (nextChar >= nChars) {
      // A large read with no mark and no pending line feed skips the buffer and reads straight
      // into the caller's array.
      if (len >= cb.length && markedChar <= UNMARKED && !skipLF) {
        return in.read(cbuf, off, len);
      }
      fill();
    }
    if (nextChar >= nChars) return -1;
    if (skipLF) {
      skipLF = false;
      if (cb[nextChar] == '\n') {
        nextChar++;
        if (nextChar >= nChars) fill();
        if (nextChar >= nChars) return -1;
      }
    }
    int n = Math.min(len, nChars - nextChar);
    System.arraycopy(cb, nextChar, cbuf, off, n);
    nextChar += n;
    return n;
  }

  public int read(char cbuf[], int off, int len) throws IOException {
    ensureOpen();
    if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0))
      throw new IndexOutOfBoundsException();
    else if (len == 0) return 0;

    int n = read1(cbuf, off, len);
    if (n <= 0) return n;
    // Keeps reading only while the source reports ready, so the call does not block once it
    // already has some data.
    while ((n < len) && in.ready()) {
      int n1 = read1(cbuf, off + n, len - n);
      if (n1 <= 0) break;
      n += n1;
    }
    return n;
  }

  /**
   * Returns the line without its terminator, treating LF, CR or CR LF as one end; at end of stream
   * it returns any pending text, or null if there is none. For example 'ab' CR LF LF gives 'ab',
   * then '', then null.
   */
  public final String readLine() throws IOException {
    String text = null;
    boolean lf = skipLF;

    ensureOpen();
    StringBuffer sb = null;
    for (;;) {
      if (nextChar >= nChars) fill();
      if (nextChar >= nChars) { /* EOF */
        if ((sb != null) && (sb.length() > 0)) text = sb.toString();
        break;
      }
      boolean eol = false;
      char c = 0;
      int i;
      // lf is true only on the first pass, so a line feed is skipped only right after the previous
      // line's carriage return.
      if (lf && (cb[nextChar] == '\n')) nextChar++;
      skipLF = false;
      for (i = nextChar; i < nChars; i++) {
        c = cb[i];
        if ((c == '\n') || (c == '\r')) {
          eol = true;
          break;
        }
      }
      int startChar = nextChar;
      nextChar = i;
      if (eol) {
        text = (sb == null) ? new String(cb, startChar, i - startChar) : sb
            .append(cb, startChar, i - startChar).toString();
        nextChar++;
        if (c == '\r') skipLF = true;
        break;
      }
      // No terminator was found in the buffer yet, so the partial line is saved and the loop
      // refills.
      if (sb == null) sb = new StringBuffer(80);
      sb.append(cb, startChar, i - startChar);
      lf = false;
    }
    return text;
  }

  /**
   * Returns how many characters were skipped, which is fewer than n only at end of stream; a line
   * feed dropped after a carriage return is not counted.
   */
  public long skip(long n) throws IOException {
    if (n < 0L) throw new IllegalArgumentException();
    ensureOpen();
    long r = n;
    while (r > 0) {
      if (nextChar >= nChars) fill();
      if (nextChar >= nChars) break; /* EOF */
      if (skipLF) {
        skipLF = false;
        if (cb[nextChar] == '\n') nextChar++;
      }
      long d = nChars - nextChar;
      if (r <= d) {
        nextChar += r;
        r = 0;
        break;
      } else {
        r -= d;
        nextChar = nChars;
      }
    }
    return n - r;

  }

  public boolean ready() throws IOException {
    ensureOpen();

    if (skipLF) {
      // Fills only when the source is ready, so resolving the pending line feed never blocks.
      if ((nextChar >= nChars) && in.ready()) fill();
      if (nextChar < nChars) {
        if (cb[nextChar] == '\n') nextChar++;
        skipLF = false;
      }
    }
    return (nextChar < nChars) || in.ready();
  }

  public boolean markSupported() {
    return true;
  }
  /**
   * markedChar is the buffer index of the mark, UNMARKED before any mark, or INVALIDATED after
   * fill drops the mark; reset throws on both negative values.
   */
  private static final int UNMARKED = -1;

  private static final int INVALIDATED = -2;

  public void mark(int readAheadLimit) throws IOException {
    if (readAheadLimit < 0) throw new IllegalArgumentException();

    ensureOpen();
    this.readAheadLimit = readAheadLimit;
    markedChar = nextChar;
    markedSkipLF = skipLF;
  }

  public void reset() throws IOException {
    ensureOpen();
    if (markedChar < 0) throw new IOException();

    nextChar = markedChar;
    skipLF = markedSkipLF;
  }

  /**
   * Setting in to null makes ensureOpen fail on later calls, and a second close returns without
   * effect.
   */
  public void close() throws IOException {
    if (in == null) return;
    in.close();
    in = null;
    cb = null;
  }

  private boolean skipLF;
  /**
   * Saves skipLF when mark is called, so reset also restores whether a line feed is still to be
   * skipped.
   */
  private boolean markedSkipLF;
  private int markedChar = UNMARKED;
  private int readAheadLimit = 0; /* Valid only while a mark is set */
}
