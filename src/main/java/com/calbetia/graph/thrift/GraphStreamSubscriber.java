/*
 * Decodes chunks that arrive on a per-account, per-membership, per-inbox NATS subject and passes
 * each one, with its request context, to the caller's handler. subscribestream builds the subject
 * and subscribes through the provider's connection. For each message it reads the frugal frame
 * with the provider's protocol factory.
 */
package com.calbetia.graph.thrift;

import com.calbetia.frugal.middleware.ServiceMiddleware;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;
import com.calbetia.frugal.provider.FScopeProvider;

import io.nats.client.Subscription;

import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * Subscribes to the chunks published on frugal.&lt;account&gt;.&lt;membership&gt;.&lt;inbox&gt;.GraphStream.stream:
 * each message is a 4-byte frame length, the request header, and a "stream" message carrying a Chunk.
 */
public class GraphStreamSubscriber {

    public interface streamHandler {
        void onstream(FContext fContext, Chunk chunk);
    }

    private final FScopeProvider provider;

    public GraphStreamSubscriber(FScopeProvider provider, ServiceMiddleware... middleware) {
        this.provider = provider;
    }

    public Subscription subscribestream(String account, String membership, String inbox, streamHandler handler) {
        String topic = String.format("frugal.%s.%s.%s.GraphStream.stream", account, membership, inbox);
        return provider.getConnection().subscribe(topic, message -> {
            byte[] data = message.getData();
            try {
                // Reading starts after the 4-byte frame length, so the transport spans the rest of
                // the message.
                FProtocol protocol = provider.getProtocolFactory().getProtocol(new TMemoryInputTransport(data, 4, data.length - 4));
                FContext context = protocol.readRequestHeader();
                protocol.readMessageBegin();
                Chunk chunk = new Chunk();
                chunk.read(protocol);
                protocol.readMessageEnd();
                handler.onstream(context, chunk);
            } catch (Exception e) {
                // Any failure, including one thrown by the handler, is printed and that message is
                // dropped; the subscription stays open.
                System.err.println("GraphStreamSubscriber " + topic + ": " + e);
            }
        });
    }
}
