/*
 * Checks Util.scopeMatches against NATS-style subjects, where "*" matches one token and ">"
 * matches one or more trailing tokens, and runs one frame through a Decoder actor. The decoder
 * first answers a subscription with a SubscriptionChange, then turns an encoded publish on a
 * matching subject into a decoded message with subject, frugal context and payload, all read from
 * the Receiver's queue.
 */
package com.calbetia.graph.actors.messaging;

import static org.junit.Assert.*;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.calbetia.graph.thrift.Key;
import com.calbetia.messaging_sdk.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Topic matching, and a published frame read back by the decoder. */
public class MessagingTest {
    /**
     * Holds at most 10 messages; add throws if the test ever lets it fill.
     */
    static final BlockingQueue<Object> received = new ArrayBlockingQueue<>(10);

    public static class Receiver extends UntypedActor {
        @Override
        public void onReceive(Object message) {
            received.add(message);
        }
    }

    @Test
    public void scopesMatchTopics() {
        assertTrue(Util.scopeMatches("frugal.a.0.GraphNotification.change", "frugal.a.*.GraphNotification.change"));
        assertTrue(Util.scopeMatches("frugal.a.b.c", "frugal.>"));
        // ">" needs at least one token after "frugal.a", so the subject with none does not match.
        assertFalse(Util.scopeMatches("frugal.a", "frugal.a.>"));
        assertFalse(Util.scopeMatches("frugal.a.b", "frugal.a"));
        List<String> matched = new ArrayList<>();
        // The matched list collects the wildcard captures in order: "*" takes "b" and ">" takes
        // the rest, "c.d".
        assertTrue(Util.scopeMatches("a.b.c.d", "a.*.>", matched));
        assertEquals(List.of("b", "c.d"), matched);
    }

    @Test
    public void publishedFrameDecodes() throws Exception {
        ActorSystem system = ActorSystem.create("messagingTest");
        try {
            Options options = new Options("test");
            ActorRef receiver = system.actorOf(Props.create(Receiver.class));
            ActorRef decoder = system.actorOf(Props.create(Decoder.class, receiver, options));
            // Key::new builds the struct each payload is read into, and the receiver is the sender
            // that gets the replies.
            decoder.tell(new Messages.SubscribeWithDecoding("frugal.acct.*.Svc.op", Key::new), receiver);
            assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof Messages.SubscriptionChange);
            // The subject is built as "frugal." + "acct.m1" + ".Svc.op", so m1 fills the "*" of
            // the subscription.
            decoder.tell(new Messages.PublishWithEncoding("Svc", "acct.m1", "op", "cid-1", new Key("k").setScope("s"), options)
                .encode(), ActorRef.noSender());
            Messages.DecodedSubscriptionMessage d = (Messages.DecodedSubscriptionMessage) received.poll(5, TimeUnit.SECONDS);
            assertEquals("frugal.acct.m1.Svc.op", d.subject);
            assertEquals("cid-1", d.fContext.getCorrelationId());
            assertEquals(new Key("k").setScope("s"), d.payload);
        } finally {
            system.terminate();
        }
    }
}
