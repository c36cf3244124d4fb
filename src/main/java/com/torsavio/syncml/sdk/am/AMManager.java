/*
 * Sends a batch of transactions to the server in one request and hands each transaction its part
 * of the reply. execute builds the request text, sendRequest stores its bytes in requestBody and
 * calls the inherited transfer, which runs doRequest on a worker thread with timeout and retries.
 * doRequest Base64-encodes requestBody onto the transport and gathers the reply in responseBuffer,
 * which sendRequest then decodes. Transactions must be added before execute, and requestBody is
 * set only while sendRequest runs.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public final class AMManager extends NetworkConnection {

    private final Transport transport;
    private final ConnectionInfo connectionInfo;
    private final String sessionId;
    private final Vector transactions;
    private final ByteArrayOutputStream responseBuffer;
    /** Points to the request bytes to be Base64 encoded and sent to the server. */
    private byte[] requestBody;

    public AMManager(Transport transport, ConnectionInfo connectionInfo, String sessionId) {
        this.transport = transport;
        this.connectionInfo = connectionInfo;
        this.sessionId = sessionId;
        transactions = new Vector();
        responseBuffer = new ByteArrayOutputStream(256);
    }

    public void addTransaction(AMTransaction transaction) {
        // Appends a sessionid parameter to the transaction text; a null or empty id appends
        // nothing.
        transaction.setSessionId(sessionId);
        transactions.addElement(transaction);
    }

    public void execute(ProgressListener listener) throws OperationCancelledException, TransportException {
        if (transactions.isEmpty()) {
            return;
        }

        // Is there only one transaction?
        if (transactions.size() == 1) {
            // A lone transaction is sent without angle brackets and receives the whole decoded
            // reply.
            AMTransaction trans = (AMTransaction)transactions.elementAt(0);
            trans.parseResponse(sendRequest(trans.toString(), listener));
            return;
        }

        // Build the concatenated transactions string
        final StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < transactions.size(); i++) {
            buffer.append('<');
            buffer.append(transactions.elementAt(i));
            // Places '>' before the trailing CR LF that each parameter line ends with, so
            // "a=1\r\n" becomes "<a=1>\r\n".
            buffer.insert(buffer.length() - 2, '>');
        }

        final String response = sendRequest(buffer.toString(), listener);

        // And now, parse all the transactions responses
        int responsePos = 0;
        int transactionIndex = 0;
        int startIndex;
        int endIndex;
        // Reply segments between '<' and the next '>' are matched to transactions by position;
        // text outside brackets is skipped, and parsing stops when no complete segment remains.
        while ((startIndex = response.indexOf('<', responsePos)) != -1 && (endIndex = response.indexOf('>', startIndex)) != -1) {
            AMTransaction trans = (AMTransaction)transactions.elementAt(transactionIndex);
            trans.parseResponse(response.substring(startIndex + 1, endIndex));
            responsePos = endIndex + 1;
            transactionIndex++;
        }
    }

    public final AMTransaction getTransaction(int i) {
        return (AMTransaction)transactions.elementAt(i);
    }

    private String sendRequest(String request, ProgressListener listener) throws OperationCancelledException, TransportException {
        // Cleared in the finally block, so the body exists only during this call, whether transfer
        // succeeds or throws.
        requestBody = request.getBytes();
        try {
            transfer(listener);
            // The buffer holds Base64 text; it is decoded, then turned into a String.
            return new String(Base64.decode(responseBuffer.toByteArray()));
        } finally {
            requestBody = null;
        }
    }

    @Override
    public final void doRequest() throws TransportException {
        final byte[] buffer = new byte[32];
        try {
            // transfer clears the worker after a timeout, so a stale thread returns here instead
            // of resetting the buffer of a newer attempt.
            synchronized (this) {
                if (!isWorkerCurrent()) {
                    return;
                }
                responseBuffer.reset();
            }
            final OutputStream os = transport.prepare(connectionInfo);
            Base64.encode(requestBody, os);
            final InputStream is = transport.exchange();
            int actual;

            while ((actual = is.read(buffer)) != -1) {
                // Each chunk is stored only while this thread is still the current worker, keeping
                // a timed-out attempt's bytes out of a later reply.
                synchronized (this) {
                    if (!isWorkerCurrent()) {
                        return;
                    }
                    responseBuffer.write(buffer, 0, actual);
                }
            }
        } catch (IOException e) {
            throw new TransportException("I/O operation failed", e);
        } catch (HttpException e) {
            // Only redirects (301, 302) are followed
            if (e.getStatusCode() != HttpURLConnection.HTTP_MOVED_PERM && e.getStatusCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw e;
            }
            // Only a 301 marks the URL as changed; both codes take the new URL from Location,
            // resolved against the current one, then close the transport and repeat the request on
            // this same thread.
            if (e.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                connectionInfo.setUrlChanged(true);
            }

            String newURL = (String)e.getHeader("Location");
            // Resolve the server url;
            newURL = Utils.resolveUrl(connectionInfo.getUrl(), newURL);
            connectionInfo.setUrl(newURL);

            transport.close();
            doRequest();
        }
    }

    @Override
    public final void close() {
        // transfer calls this after every attempt, whatever its outcome.
        transport.close();
    }

}
