/*
 * Immutable pair that backup and restore build to link the two ids; serverId may be null, which
 * removeDeleted checks before deleting on the server.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Pairs the id of a message on the phone with the id of its copy on the server.
 */
public class MessageState {

    private final String clientId;

    private final String serverId;

    public MessageState(String clientId, String serverId) {
        this.clientId = clientId;
        this.serverId = serverId;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getServerId() {
        return serverId;
    }

    /**
     * Renders as clientId->serverId, e.g. 12->null when no server id is set.
     */
    @Override
    public String toString() {
        return clientId + "->" + serverId;
    }
}
