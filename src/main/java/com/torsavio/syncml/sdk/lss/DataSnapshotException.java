/*
 * Defines an exception for snapshot errors that can carry a message and a cause, and reports a
 * fixed name through getName.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.F1Exception;

public class DataSnapshotException extends F1Exception
{
  public DataSnapshotException()
  {
    super();
  }

  public DataSnapshotException(String msg)
  {
    super(msg);
  }

  public DataSnapshotException(String msg, Throwable thr)
  {
    super(msg, thr);
  }

  @Override
  protected String getName()
  {

    return "DataSnapshotException";
  }

}
