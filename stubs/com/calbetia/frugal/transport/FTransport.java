// Stand-in for the frugal runtime's request transport (outside code that no registry serves).
package com.calbetia.frugal.transport;

import io.nats.client.Connection;
import io.nats.client.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.thrift.transport.TTransportException;

/** NATS request/reply to a service subject: a framed request out, a framed reply back. */
public class FTransport {
    private final Connection connection;
    private final String subject;
    private final long timeoutMillis;
    private boolean open;

    public FTransport(Connection connection, String subject, long timeoutMillis) {
        this.connection = connection;
        this.subject = subject;
        this.timeoutMillis = timeoutMillis;
    }

    public void open() throws TTransportException {
        if (connection.isClosed()) {
            throw new TTransportException(TTransportException.NOT_OPEN, "NATS connection is closed");
        }
        open = true;
    }

    public void close() {
        open = false;
    }

    /** Sends one frame (without its length) and returns the reply frame (without its length). */
    public byte[] request(byte[] frame) throws TTransportException {
        if (!open) {
            throw new TTransportException(TTransportException.NOT_OPEN, "transport to " + subject + " is not open");
        }
        Message reply;
        try {
            reply = connection.request(subject,
                ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array(), timeoutMillis);
        } catch (Exception e) {
            throw new TTransportException(e);
        }
        if (reply == null) {
            throw new TTransportException(TTransportException.TIMED_OUT, "no reply from " + subject);
        }
        return Arrays.copyOfRange(reply.getData(), 4, reply.getData().length);
    }
}
