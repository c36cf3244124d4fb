package com.torsavio.syncml.sdk.utils;

import java.io.OutputStream;

/**
 * Byte output stream whose buffer and count are exposed to subclasses without copying.
 */
public class FastByteArrayOutputStream extends OutputStream {

  protected byte[] buf = null;

  protected int count = 0;

  private final static int STRBUF_SIZE = 0x1400;

  /**
   * Creates an output stream with a buffer of the standard size; the size
   * argument is not used. The buffer grows by doubling when needed.
   * 
   * @param size
   *          requested buffer size (ignored)
   */
  private FastByteArrayOutputStream(int size) {
    buf = new byte[STRBUF_SIZE];
  }

  /**
   * Default constructor. Initializes output stream with the standard buffer
   * size.
   */
  public FastByteArrayOutputStream() {
    this(STRBUF_SIZE);
  }

  /**
   * Grows to at least double the old size, so repeated single-byte writes cost amortized constant
   * time.
   */
  private void ensureCapacity(int desiredCapacity) {
    if (desiredCapacity > buf.length) {
      byte[] theBuffer = buf;
      buf = new byte[Math.max(desiredCapacity, buf.length * 2)];
      System.arraycopy(theBuffer, 0, buf, 0, theBuffer.length);
    }
  }

  public final void write(byte[] b) {
    ensureCapacity(count + b.length);
    System.arraycopy(b, 0, buf, count, b.length);
    count += b.length;
  }

  public final void write(byte[] b, int off, int len) {
    ensureCapacity(count + len);
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public final void write(int b) {
    ensureCapacity(1 + count);
    buf[count++] = (byte) b;
  }

}
