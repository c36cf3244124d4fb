/*
 * Collects the final outcome of a sync session as a code and the exception behind it. Each record
 * method maps one exception type to a code through setResult, and a later call replaces whatever
 * an earlier one stored. A result on which nothing is recorded keeps code 0 and a null exception.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.net.HttpURLConnection;

/**
 * Outcome of a sync session: a result code (0 success, 1 cancelled, 3 transport failure, the
 * SynchronizationException's code for protocol failures...), the exception that ended it, and
 * a message (the server URL in use at the end).
 */
public class SyncResult {
    static final int CANCELLED = 1;
    static final int TRANSPORT_FAILURE = 3;
    static final int DATABASE_FAILURE = 9;
    static final int SECURITY_FAILURE = 13;
    static final int CONFIGURATION_FAILURE = 14;
    static final int RETRY_LATER = 19;
    static final int MOVED = 20;
    static final int REVOKED = 23;

    private int resultCode;
    private F1Exception exception;
    private String message;

    public SyncResult() {
    }

    public int getResultCode() {
        return resultCode;
    }

    public F1Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    void setSubcode(String message) {
        this.message = message;
    }

    void setResult(int resultCode, F1Exception exception) {
        this.resultCode = resultCode;
        this.exception = exception;
    }

    void recordConfigurationException(ConfigurationException e) {
        setResult(CONFIGURATION_FAILURE, e);
    }

    /**
     * 503 (with Retry-After) asks for a later retry, 403 means the sync was revoked and 301 that
     * the server moved; other statuses are transport failures.
     */
    void recordHttpException(HttpException e) {
        switch (e.getStatusCode()) {
            case HttpURLConnection.HTTP_UNAVAILABLE:
                setResult(RETRY_LATER, e);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                setResult(REVOKED, e);
                break;
            case HttpURLConnection.HTTP_MOVED_PERM:
                setResult(MOVED, e);
                break;
            default:
                // Any other status, such as 500 or 404, counts as a transport failure.
                setResult(TRANSPORT_FAILURE, e);
        }
    }

    void recordTransportException(TransportException e) {
        setResult(TRANSPORT_FAILURE, e);
    }

    void recordSynchronizationException(SynchronizationException e) {
        // The code comes from the exception itself, so protocol failures keep their own detail
        // codes.
        setResult(e.getExceptionDetail(), e);
    }

    void recordCancellation(OperationCancelledException e) {
        setResult(CANCELLED, e);
    }

    void recordDatabaseException(DatabaseException e) {
        setResult(DATABASE_FAILURE, e);
    }

    void recordSecurityException(SecurityException e) {
        // java.lang.SecurityException is not an F1Exception, so it is wrapped in a
        // SynchronizationException to fit the exception field.
        setResult(SECURITY_FAILURE, new SynchronizationException("security failure", e));
    }
}
