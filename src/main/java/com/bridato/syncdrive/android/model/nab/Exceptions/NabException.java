/*
 * Carries a sync failure as a checked Android exception with an optional integer error code,
 * message, sync operation result and account name. Each constructor sets only the fields it takes,
 * and the rest stay null or 0, so callers must expect any getter to return those defaults.
 * toString reports all four fields, not the superclass message.
 */
package com.bridato.syncdrive.android.model.nab.Exceptions;

import android.util.AndroidException;

import com.torsavio.android.sync.rpc.OperationResult;

public class NabException
  extends AndroidException
{
  private static final long serialVersionUID = 1L;
  private String accountName = null;
  private int errorCode;
  private String errorMessage;
  private OperationResult operationResult = null;
  
  /**
   * Only the code is set, and both getMessage and getErrorMessage return null.
   */
  public NabException(int errorCode)
  {
    this.errorCode = errorCode;
  }
  
  /**
   * Wraps a cause, leaving errorCode 0 and errorMessage null even though the superclass message
   * comes from the cause.
   */
  public NabException(Exception e)
  {
    super(e);
  }
  
  public NabException(String errorMessage)
  {
    super(errorMessage);
    this.errorMessage = errorMessage;
  }
  
  public NabException(String errorMessage, int errorCode)
  {
    super(errorMessage);
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }
  
  public NabException(String errorMessage, int errorCode, OperationResult operationResult)
  {
    super(errorMessage);
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.operationResult = operationResult;
  }
  
  public NabException(String errorMessage, int errorCode, String accountName)
  {
    super(errorMessage);
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.accountName = accountName;
  }
  
  public String getAccountName()
  {
    return this.accountName;
  }
  
  public int getErrorCode()
  {
    return this.errorCode;
  }
  
  public String getErrorMessage()
  {
    return this.errorMessage;
  }
  
  public OperationResult getOperationResult()
  {
    return this.operationResult;
  }
  
  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }
  
  /**
   * Changes only what getErrorMessage and toString report; getMessage keeps the text given at
   * construction.
   */
  public void setErrorMessage(String errorMessage)
  {
    this.errorMessage = errorMessage;
  }
  
  @Override
  public String toString()
  {
    return "NabException{errorCode=" + this.errorCode + ", errorMessage='" + this.errorMessage + '\'' + ", operationResult=" + this.operationResult + ", accountName='" + this.accountName + '\'' + '}';
  }
}
