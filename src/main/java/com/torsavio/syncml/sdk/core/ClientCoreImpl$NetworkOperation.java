package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.transport.Transport;

import java.io.InputStream;
import java.util.TimerTask;

/**
 * Implements the code that runs in a separate thread while waiting for
 * the transport to come back with results from the server. If there is an
 * error, this object will make the caller (the original thread) able to
 * check the error.
 */
final class ClientCoreImpl$NetworkOperation implements Runnable {
    final ClientCoreImpl owner;
    private SyncMLDocument request;
    private InputStream responseStream;
    /**
     * These fields are read by the polling thread without locking, so they are volatile.
     */
    volatile boolean finished;
    volatile boolean timedOut;
    volatile Exception failure;
    Transport transport;
    volatile SyncMLDocument response;

    public ClientCoreImpl$NetworkOperation(ClientCoreImpl impl, SyncMLDocument req) {
        owner = impl;

        request = req;
        transport = impl.configuration.getTransport();
    }

    @Override
    public final void run() {
        TimerTask timeoutTask;

		/*
		  start a timer for checking the connection timeout if specified
		 */
        if (owner.settings.getSessionTimeout() > 0) {
            timeoutTask = new ClientCoreImpl$NetworkOperation$1(this);
        } else {
            timeoutTask = null;
        }

        try {
			/*
			  send the xml doc, we will get our repsonses back as a stream
			 */
            if (timeoutTask != null) {
                // The timeout setting is in seconds.
                owner.timer.schedule(timeoutTask, owner.settings.getSessionTimeout() * 1000);
            }

            owner.codec.encode(request, transport.prepare(owner.session.getConnectionInfo()));

            responseStream = transport.exchange();

            // No response is decoded once the timeout has fired.
            if (responseStream != null && !finished) {
                response = owner.codec.decode(responseStream);
            }
        }catch(Exception ex){
            failure = ex;
         }catch (Throwable th) {
            // A throwable that is not an exception is wrapped, so the caller always sees a failure
            // instead of waiting forever.
            failure = new Exception(th.toString());
         }finally {
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            transport.close();
        }
        // Set even when the exchange failed, which is what ends the polling loop in
        // exchangeWithServer.
        finished = true;
    }
}
