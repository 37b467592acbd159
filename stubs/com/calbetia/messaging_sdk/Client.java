// Stand-in for the messaging SDK's client (outside code that no registry serves), on jnats.
package com.calbetia.messaging_sdk;

import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.provider.FScopeProvider;
import com.calbetia.frugal.provider.FServiceProvider;
import com.calbetia.frugal.transport.FTransport;

import io.nats.client.Connection;
import io.nats.client.ConnectionFactory;

import java.io.IOException;

public class Client {
    static final long REQUEST_TIMEOUT_MILLIS = 10000;

    private final Options options;
    private Connection conn;

    public Client(Options options) {
        this.options = options;
    }

    public void open() throws IOException {
        ConnectionFactory factory = new ConnectionFactory(options.servers);
        factory.setConnectionName(options.clientId);
        conn = factory.createConnection();
    }

    public Connection getConn() {
        return conn;
    }

    public void close() {
        if (conn != null) {
            conn.close();
        }
    }

    /** A client of the RPC service on the subject of that name. */
    public FServiceProvider provideClient(String service) {
        return new FServiceProvider(new FTransport(conn, service, REQUEST_TIMEOUT_MILLIS),
            new FProtocolFactory(options.newThriftProtocolFactory()));
    }

    public FScopeProvider newPubSubProvider(ThriftProtocol protocol) {
        return new FScopeProvider(conn, new FProtocolFactory(Options.newThriftProtocolFactory(protocol)));
    }
}
