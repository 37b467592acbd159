/*
 * Turns raw NATS messages into decoded Thrift bodies for the actors that asked for them. A
 * SubscribeWithDecoding tells the router to subscribe to the subject and records the sender as the
 * receiver. Each incoming Message is then decoded on the dispatcher, once per matching
 * subscription, and sent to that receiver as a DecodedSubscriptionMessage. Decoding runs off the
 * actor's own thread, which is why the subscription set is concurrent.
 */
package com.calbetia.graph.actors.messaging;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.dispatch.OnFailure;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.messaging_sdk.Options;

import io.nats.client.Message;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Supplier;

import org.apache.thrift.TBase;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryInputTransport;

import scala.concurrent.Future;

public class Decoder extends UntypedActor {
    TFramedTransport.Factory frameFactory;
    Set<Decoder.Subscription> subscriptions;
    FProtocolFactory protocolFactory;
    ActorRef router;

    LoggingAdapter log;

    /**
     * One registration: the subject pattern, a supplier giving a fresh body per message, the actor
     * to receive it, and the protocol factory to read with.
     */
    class Subscription {
        String scope;
        Supplier<TBase> tbase;
        ActorRef receiver;
        FProtocolFactory pf;

        Subscription(String scope, Supplier<TBase> tbase, ActorRef receiver, Options options) {
            this.scope = scope;
            this.tbase = tbase;
            this.receiver = receiver;
            // Null options fall back to the Decoder's own factory; otherwise the subscriber's
            // options choose the Thrift protocol.
            this.pf = (options == null) ?
                Decoder.this.protocolFactory
              : new FProtocolFactory(options.newThriftProtocolFactory());
        }

        boolean matches(Message message) {
            return Util.scopeMatches(message.getSubject(), this.scope);
        }
    }

    public Decoder(ActorRef router, Options options) {
        this.protocolFactory = new FProtocolFactory(options.newThriftProtocolFactory());
        // The argument is the largest frame length the framed transport will read.
        this.frameFactory = new TFramedTransport.Factory(1000000);
        this.router = router;
        this.log = Logging.getLogger(getContext().system(), this);
        // Read by forward on the dispatcher while subscribe adds to it.
        this.subscriptions = new CopyOnWriteArraySet<>();
    }

    public Messages.DecodedSubscriptionMessage decode(Message message, TBase resp, FProtocolFactory pf) throws Exception {
        // The data is read through a framed transport, so it must start with the 4-byte length
        // prefix that MessageTransport writes.
        FProtocol protocol = pf.getProtocol(frameFactory.getTransport(new TMemoryInputTransport(message.getData())));
        // Header, message begin, body and end are read in the order the sender wrote them; any
        // other order would misparse the stream.
        FContext ctx = protocol.readRequestHeader();
        protocol.readMessageBegin();
        resp.read(protocol);
        protocol.readMessageEnd();
        return new Messages.DecodedSubscriptionMessage(message.getSubject(), ctx, resp);
    }

    Boolean forward(Message message) throws Exception {
        boolean hit = false;
        // Every matching subscription gets its own decode into a new body, so two receivers never
        // share one object; a decode error ends the loop and fails the future.
        for (Decoder.Subscription s : this.subscriptions) {
            if (s.matches(message)) {
                hit = true;

                Messages.DecodedSubscriptionMessage decoded = decode(message, s.tbase.get(), s.pf);
                s.receiver.tell(decoded, self());
            }
        }

        if (!hit) {
            this.log.warning("Got a message with now registered decoder: " + message.getSubject());
            return false;
        }

        return true;
    }

    void subscribe(Messages.SubscribeWithDecoding message) {
        this.router.tell(Messages.subscribe(message.subject, true), self());
        // Subscription does not override equality, so subscribing twice to one subject adds two
        // entries and each message is then decoded and delivered twice.
        this.subscriptions.add(new Decoder.Subscription(message.subject, message.ttype, sender(), message.options));
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Messages.SubscribeWithDecoding) {
            subscribe((Messages.SubscribeWithDecoding) message);
        } else if (message instanceof Message) {
            // forward runs as a future on the dispatcher so decoding does not block this actor's
            // mailbox; its exceptions surface only through the onFailure callback below.
            Future<Boolean> f = Futures.future(() -> forward((Message) message), getContext().dispatcher());
            f.onFailure(
                new OnFailure() {
                    @Override
                    public void onFailure(Throwable failure) throws Throwable {
                        throw failure;
                    }
                },
                getContext().dispatcher()
            );
        } else {
            unhandled(message);
        }
    }
}
