/*
 * Actor that owns NATS subscriptions on behalf of other actors and fans out messages sent to it.
 * Each SubscriptionChange is keyed by its sender and pattern. Adding one subscribes on the
 * connection with a Forwarder, which delivers matching NATS messages straight to that sender and
 * names the router as sender. A NATS Message told to the router directly is instead matched
 * against every stored pattern. The connection is opened in preStart.
 */
package com.calbetia.graph.actors.messaging;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Pair;

import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.Options;

import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Subscription;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Router extends UntypedActor {
    LoggingAdapter log;
    /**
     * One entry per (subscribing actor, pattern) pair, holding the live NATS subscription that a
     * REMOVE unsubscribes.
     */
    Map<Pair<ActorRef, String>, Subscription> subscriptions;
    Options options;
    Connection connection;

    public Router(Options options) {
        this.options = options;
        this.log = Logging.getLogger(getContext().system(), this);
        this.subscriptions = new HashMap<>();
        this.log.info("created router at :" + self().path().toString());
        this.connection = null;
    }

    public void preStart() throws Exception {
        Client client = new Client(options);
        client.open();
        connection = client.getConn();
    }

    public void postStop() {
        connection.close();
    }

    public void onReceive(Object message) throws Exception {
        try {
            if (message instanceof Message) {
                route((Message) message);
            } else if (message instanceof Messages.SubscriptionChange) {
                subscribe((Messages.SubscriptionChange) message);
            } else {
                unhandled(message);
            }
        } catch (Exception e) {
            log.error("Router threw exception. This should never happen: " + e.getMessage());
        }
    }

    void subscribe(Messages.SubscriptionChange sc) throws Exception {
        Pair<ActorRef, String> key = Pair.apply(sender(), sc.pattern);
        switch (sc.action) {
            case ADD:
                // A repeated ADD from the same actor for the same pattern only logs a warning and
                // keeps the first subscription.
                if (subscriptions.containsKey(key)) {
                    log.warning("Duplicate subscription request for " + key.second() + "from" + key.first().path().toString());
                } else {
                    subscriptions.put(key, subscriptionFor(key.first(), key.second()));
                }
                break;
            case REMOVE:
                if (subscriptions.containsKey(key)) {
                    try {
                        subscriptions.get(key).unsubscribe();
                    } catch (IOException e) {
                        log.error("Failed to remove subscription to " + key.second() + " with " + e.getMessage());
                        // If unsubscribe fails, the entry stays in the map so a later REMOVE can
                        // retry it. A REMOVE for an unknown key does nothing.
                        break;
                    }
                    subscriptions.remove(key);
                }
        }
    }

    Subscription subscriptionFor(ActorRef receiver, String pattern) {
        return connection.subscribe(pattern, new Util.Forwarder(self(), receiver));
    }

    void route(Message msg) {
        // A null subject is treated as "", which only the pattern ">" or an empty pattern can
        // match.
        String subj = msg.getSubject() == null ? "" : msg.getSubject();
        subscriptions.keySet().forEach((p) -> {
            if (Util.scopeMatches(subj, p.second())) {
                p.first().tell(msg, self());
            }
        });
    }
}
