/*
 * Carries an HTTP status code and a header table as a transport exception. Header names are
 * lower-cased on both put and get, so lookups ignore case for headers added through putHeader.
 */
package com.torsavio.syncml.sdk.http;

import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;

public class HttpException extends TransportException
{
  private int mStatusCode;
  private Hashtable mHeaders;

  public HttpException(int statue, Hashtable headers)
  {
    mStatusCode = statue;
    mHeaders = headers;
  }

  public int getStatusCode()
  {
    return mStatusCode;
  }

  public Object getHeader(String name)
  {
    if (mHeaders == null)
    {
      return null;
    }
    return mHeaders.get(name.toLowerCase());
  }

  public void putHeader(String name, Object value)
  {
    if (mHeaders == null)
    {
      // The table is created on the first put when the constructor got none.
      mHeaders = new Hashtable();
    }
    mHeaders.put(name.toLowerCase(), value);
  }

  @Override
  protected String getName()
  {
    return "HttpException";
  }
}
