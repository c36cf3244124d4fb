/*
 * Defines an IOException subtype that takes an optional message.
 */
package com.torsavio.syncml.sdk.http;

import java.io.IOException;

public class HttpFormatException extends IOException
{
  public HttpFormatException()
  {
    super();
  }

  public HttpFormatException(String s)
  {
    super(s);
  }

}
