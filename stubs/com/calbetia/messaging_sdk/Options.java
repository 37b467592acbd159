// Stand-in for the messaging SDK's client options (outside code that no registry serves).
package com.calbetia.messaging_sdk;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;

/**
 * A client id, the NATS servers and the Thrift protocol (BINARY unless set). Without servers the
 * client goes to MSG_URL, else nats://localhost:4222.
 */
public class Options {
    final String clientId;
    final String[] servers;
    private ThriftProtocol thriftProtocol = ThriftProtocol.BINARY;

    public Options(String clientId) {
        this(clientId, new String[]{System.getenv().getOrDefault("MSG_URL", "nats://localhost:4222")});
    }

    public Options(String clientId, String[] servers) {
        this.clientId = clientId;
        this.servers = servers;
    }

    public void setThriftProtocol(ThriftProtocol thriftProtocol) {
        this.thriftProtocol = thriftProtocol;
    }

    public TProtocolFactory newThriftProtocolFactory() {
        return newThriftProtocolFactory(thriftProtocol);
    }

    static TProtocolFactory newThriftProtocolFactory(ThriftProtocol protocol) {
        return protocol == ThriftProtocol.COMPACT ? new TCompactProtocol.Factory() : new TBinaryProtocol.Factory();
    }
}
