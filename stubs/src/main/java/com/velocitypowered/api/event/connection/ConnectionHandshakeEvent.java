/*
 * Stands in for Velocity's API: fired when a connection has sent its handshake.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

public final class ConnectionHandshakeEvent {
    private final InboundConnection connection;

    public ConnectionHandshakeEvent(InboundConnection connection) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }
}
