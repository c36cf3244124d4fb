/*
 * An exception that carries a handler error code of its own, separate from the sync error code
 * passed to F1Exception, plus an optional property table. The message constructors chain down to
 * the four-argument one, with a sync error of 0 and a null cause by default.
 * AbstractHandler.handleException reads the code and the properties to build the failure result.
 */
package com.torsavio.android.exceptions;

import com.torsavio.syncml.sdk.F1Exception;

import java.util.Hashtable;

public class SyncplatformServiceException extends F1Exception
{
    private static final long serialVersionUID = 1L;
    private int fErrorCode;
    /**
     * Null until set. When non-null, handleException uses this same table as the result properties
     * and adds "exception" and "resultCode" to it.
     */
    private Hashtable<String, Object> exceptionProperties = null;

    /**
     * Calls F1Exception's no-argument constructor implicitly, so there is no message, cause or
     * sync error.
     */
    public SyncplatformServiceException(final int aErrorCode)
    {
        fErrorCode = aErrorCode;
    }

    public SyncplatformServiceException(final int aErrorCode, final String aMessage, final int syncError, final Throwable aCause)
    {
        super(aMessage, aCause, syncError);
        fErrorCode = aErrorCode;
    }

    public SyncplatformServiceException(final int aErrorCode, final String aMessage)
    {
        this(aErrorCode, aMessage, 0);
    }

    public SyncplatformServiceException(final int aErrorCode, final String aMessage, final int syncError)
    {
        this(aErrorCode, aMessage, syncError, null);
    }

    public int getErrorCode()
    {
        return fErrorCode;
    }

    @Override
    protected String getName()
    {
        return "SyncplatformServiceException";
    }

    public void setExceptionProperties(Hashtable<String, Object> exceptionProperties) {
        this.exceptionProperties = exceptionProperties;
    }

    public Hashtable<String, Object> getExceptionProperties() {
        return exceptionProperties;
    }
}
