/*
 * Mutable holder of four counts, filled in by the count task. toString prints local
 * messages/calls, then server messages/calls.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

/**
 * Messages (SMS and MMS together) and call logs on the device and backed up on the server.
 */
public class MMCountTask$MMCountData {
    public int localCallCount;
    public int localMessageCount;
    public int serverMessageCount;
    public int serverCallCount;

    @Override
    public String toString() {
        return "MMCountData{local: " + localMessageCount + "/" + localCallCount + ", server: " + serverMessageCount
                + "/" + serverCallCount + "}";
    }
}
