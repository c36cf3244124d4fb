/*
 * Extends Apache's DefaultHttpClient with send methods that retry only after OutOfMemoryError, up
 * to three attempts, with a garbage-collection request and a pause between them. After a
 * successful send the response can be passed to HttpRequestHelper for an authentication-error
 * check, and OfflineModeManager is told the network is up. An IOException instead reports the
 * network as down and is rethrown unchanged. If every attempt runs out of memory the methods
 * return null, which callers must handle.
 */
package com.bridato.syncdrive.android.model.transport.http;

import android.os.SystemClock;

import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public abstract class DefaultHttpClientWrapper extends DefaultHttpClient implements HttpClient
{
    private final String logTag = "transport.http.DefaultHttpClientWrapper";

    private final int maxRetries = 3;

    /**
     * Three attempts with a 9000 ms pause each mean that a send which keeps running out of memory
     * blocks the calling thread for about 27 seconds of sleep before returning null.
     */
    private final long retryDelayMillis = 9000L;

    private final OfflineModeManager offlineModeManager;

    private final Log log;

    private final HttpRequestHelper httpRequestHelper;

    public DefaultHttpClientWrapper(ClientConnectionManager connectionManager, HttpParams httpParams,
                                    OfflineModeManager offlineModeManager, Log log, HttpRequestHelper httpRequestHelper)
    {
        super(connectionManager, httpParams);
        this.offlineModeManager = offlineModeManager;
        this.log = log;
        this.httpRequestHelper = httpRequestHelper;
    }

    /**
     * Always runs the auth-error check. Unlike execute, this method declares no IOException, yet
     * an I/O failure still escapes as the original checked exception.
     */
    public final HttpResponse executeWithRetry(HttpHost host, HttpRequest request)
    {
        return executeWithRetryAndHelper(host, request, true);
    }

    /**
     * Sends the request with the wrapper's out-of-memory retries; with checkAuthErrors the answer
     * is checked for authentication errors (share requests skip that). I/O errors reach the
     * caller.
     */
    public final HttpResponse execute(HttpHost host, HttpRequest request, boolean checkAuthErrors) throws IOException
    {
        return executeWithRetryAndHelper(host, request, checkAuthErrors);
    }

    final HttpResponse executeWithRetryAndHelper(HttpHost host, HttpRequest request, boolean enableHelper)
    {
        int attempt = 0;
        while(attempt < maxRetries)
        {
            HttpResponse response;
            try
            {
                // super.execute targets DefaultHttpClient's two-argument send, not this class's
                // three-argument execute, so the loop does not recurse.
                response = super.execute(host, request);
                if(enableHelper)
                    httpRequestHelper.checkRequestForAuthError(request, response);
                // This line is reached only when the send and the optional check returned
                // normally.
                offlineModeManager.updateNetworkState(true);
            }
            catch(OutOfMemoryError outOfMemoryError)
            {
                // Free memory and try again after a pause
                log.error(logTag, "executeWrapper(HttpHost, HttpRequest): failed, printing stacktrace");
                outOfMemoryError.printStackTrace();
                System.gc();
                // SystemClock.sleep ignores interrupts, so the thread always waits the full delay.
                SystemClock.sleep(retryDelayMillis);
                attempt++;
                continue;
            }
            catch(IOException ioException)
            {
                    // The offline state is recorded before the exception propagates. A false
                    // result from updateNetworkState only adds a debug line.
                    if(!offlineModeManager.updateNetworkState(false))
                        log.debug(logTag, "network is not available");
                    // sneakyThrow rethrows the IOException as it is. The throw keyword only tells
                    // the compiler the block ends here.
                    throw DefaultHttpClientWrapper.<RuntimeException>sneakyThrow(ioException);
            }
            return response;
        }
        log.error(logTag, "executeWrapper(HttpHost, HttpRequest) ultimately failed, returning null");
        // This line is reached only after maxRetries consecutive OutOfMemoryErrors, because an
        // IOException on any attempt ends the loop by throwing.
        return null;
    }

    public final HttpResponse executePostWithRetry(HttpHost host, HttpPost post)
    {
        return executePostWithRetryAndHelper(host, post, true);
    }

    /**
     * Uses the same loop as executeWithRetryAndHelper, but calls the inherited two-argument
     * execute rather than super.execute, so a subclass override of that method would take part
     * here.
     */
    private HttpResponse executePostWithRetryAndHelper(HttpHost host, HttpPost post, boolean enableHelper)
    {
        int attempt = 0;
        while(attempt < maxRetries)
        {
            HttpResponse response;
            try
            {
                response = execute(host, post);
                httpRequestHelper.checkRequestForAuthError(post, response);
                offlineModeManager.updateNetworkState(true);
            }
            catch(OutOfMemoryError outOfMemoryError)
            {
                // Free memory and try again after a pause
                log.error(logTag, "executeWrapper(HttpHost, HttpPost): failed, printing stacktrace");
                outOfMemoryError.printStackTrace();
                System.gc();
                SystemClock.sleep(retryDelayMillis);
                attempt++;
                continue;
            }
            catch(IOException ioException)
            {
                    if(!offlineModeManager.updateNetworkState(false))
                        log.debug(logTag, "network is not available");
                    throw DefaultHttpClientWrapper.<RuntimeException>sneakyThrow(ioException);
            }
            return response;
        }
        log.error(logTag, "executeWrapper(HttpHost, HttpPost) ultimately failed, returning null");
        return null;
    }

    // Propagates a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
