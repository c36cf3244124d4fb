/*
 * Declares an empty constant interface for the XML handler package.
 */
package com.torsavio.android.xml.handler;

public interface XMLHandlerConstant {
}
