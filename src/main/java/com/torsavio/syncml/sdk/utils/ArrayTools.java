/*
 * Gives byte arrays null-tolerant content hashing and equality: arrayHash folds the bytes into a
 * base-31 polynomial, with null giving 0, and arrayEquals accepts either two nulls or two
 * same-length arrays whose bytes all match.
 */
package com.torsavio.syncml.sdk.utils;

public final class ArrayTools {
  private ArrayTools() {
  }

  public static int arrayHash(byte[] array) {
    int hash = 0;
    if (array != null) {
      hash = 1;
      for (byte b : array) {
        // Bytes are signed, so {1, 2} gives (31*1+1)*31+2 = 994.
        hash = 31 * hash + b;
      }
    }
    return hash;
  }

  public static boolean arrayEquals(byte[] a, byte[] b) {
    boolean result;
    if (a == b) {
      result = true;
    } else if (a == null || b == null) {
      result = false;
    } else {
      int length = a.length;
      if (b.length != length) {
        result = false;
      } else {
        result = true;
        for (int i = 0; i < length; i++) {
          if (a[i] != b[i]) {
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }
}
