// Stand-in for the frugal runtime's pub/sub provider (outside code that no registry serves).
package com.calbetia.frugal.provider;

import com.calbetia.frugal.protocol.FProtocolFactory;

import io.nats.client.Connection;

/** What a subscriber needs: the NATS connection and the protocol of the published frames. */
public class FScopeProvider {
    private final Connection connection;
    private final FProtocolFactory protocolFactory;

    public FScopeProvider(Connection connection, FProtocolFactory protocolFactory) {
        this.connection = connection;
        this.protocolFactory = protocolFactory;
    }

    public Connection getConnection() {
        return connection;
    }

    public FProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }
}
