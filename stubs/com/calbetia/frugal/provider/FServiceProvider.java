// Stand-in for the frugal runtime's RPC client provider (outside code that no registry serves).
package com.calbetia.frugal.provider;

import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.transport.FTransport;

public class FServiceProvider {
    private final FTransport transport;
    private final FProtocolFactory protocolFactory;

    public FServiceProvider(FTransport transport, FProtocolFactory protocolFactory) {
        this.transport = transport;
        this.protocolFactory = protocolFactory;
    }

    public FTransport getTransport() {
        return transport;
    }

    public FProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }
}
