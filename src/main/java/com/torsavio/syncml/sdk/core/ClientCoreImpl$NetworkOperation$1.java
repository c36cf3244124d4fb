package com.torsavio.syncml.sdk.core;

import java.util.TimerTask;

class ClientCoreImpl$NetworkOperation$1 extends TimerTask{
    final ClientCoreImpl$NetworkOperation operation;

    ClientCoreImpl$NetworkOperation$1(ClientCoreImpl$NetworkOperation op){
        super();

        operation = op;
    }

    @Override
    public void run() {
        // Marks the operation timed out, then finished, so the poller sees the timeout; then
        // closes the transport to stop a blocked exchange.
        operation.timedOut = true;
        operation.finished = true;

        operation.transport.close();
    }
}
