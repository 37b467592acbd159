// Stand-in for the frugal runtime's NATS RPC server (outside code that no registry serves).
package com.calbetia.frugal.server;

import com.calbetia.frugal.processor.FProcessor;
import com.calbetia.frugal.protocol.FProtocolFactory;

import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Subscription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * Serves a processor on a NATS subject: each request with a reply subject is a 4-byte frame
 * length and a frame; the reply, framed the same way, goes to the reply subject.
 */
public class FStatelessNatsServer {
    private final Connection connection;
    private final FProcessor processor;
    private final FProtocolFactory protocolFactory;
    private final String subject;
    private final ExecutorService workers;
    private Subscription subscription;

    private FStatelessNatsServer(Builder builder) {
        this.connection = builder.connection;
        this.processor = builder.processor;
        this.protocolFactory = builder.protocolFactory;
        this.subject = builder.subject;
        this.workers = Executors.newFixedThreadPool(builder.workerCount);
    }

    /** Subscribes and returns; requests are served on the worker pool until stop(). */
    public void serve() {
        subscription = connection.subscribe(subject, subject, message -> {
            if (message.getReplyTo() != null) {
                workers.execute(() -> reply(message));
            }
        });
    }

    public void stop() throws IOException {
        subscription.unsubscribe();
        workers.shutdown();
    }

    private void reply(Message request) {
        try {
            byte[] data = request.getData();
            TMemoryBuffer out = new TMemoryBuffer(1024);
            processor.process(
                protocolFactory.getProtocol(new TMemoryInputTransport(data, 4, data.length - 4)),
                protocolFactory.getProtocol(out));
            connection.publish(request.getReplyTo(),
                ByteBuffer.allocate(4 + out.length()).putInt(out.length()).put(out.getArray(), 0, out.length()).array());
        } catch (Exception e) {
            System.err.println("FStatelessNatsServer " + subject + ": " + e);
        }
    }

    public static class Builder {
        private final Connection connection;
        private final FProcessor processor;
        private final FProtocolFactory protocolFactory;
        private final String subject;
        private int workerCount = 1;

        public Builder(Connection connection, FProcessor processor, FProtocolFactory protocolFactory, String subject) {
            this.connection = connection;
            this.processor = processor;
            this.protocolFactory = protocolFactory;
            this.subject = subject;
        }

        public Builder withWorkerCount(int workerCount) {
            this.workerCount = workerCount;
            return this;
        }

        public FStatelessNatsServer build() {
            return new FStatelessNatsServer(this);
        }
    }
}
