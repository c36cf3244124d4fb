/*
 * Declares a final class with no members; its private constructor blocks instantiation.
 */
package com.torsavio.syncml.sdk.utils;

public final class TAFHelper {
  private TAFHelper() {
  }

}
