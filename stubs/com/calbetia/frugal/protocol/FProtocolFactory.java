// Stand-in for the frugal runtime's protocol factory (outside code that no registry serves).
package com.calbetia.frugal.protocol;

import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;

public class FProtocolFactory {
    private final TProtocolFactory factory;

    public FProtocolFactory(TProtocolFactory factory) {
        this.factory = factory;
    }

    public FProtocol getProtocol(TTransport transport) {
        return new FProtocol(factory.getProtocol(transport));
    }
}
