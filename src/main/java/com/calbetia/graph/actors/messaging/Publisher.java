/*
 * Actor that publishes NATS messages over one connection opened from the given options. The client
 * opens in preStart and closes in postStop, so connection is set only once the actor has started.
 * Each received Message is published as it is, and anything else is reported as unhandled.
 */
package com.calbetia.graph.actors.messaging;

import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.Options;

import io.nats.client.Connection;
import io.nats.client.Message;

import java.io.IOException;

public class Publisher extends UntypedActor {
    Connection connection;
    LoggingAdapter log;
    Client client;

    Publisher(Options options) {
        this.client = new Client(options);
        this.log = Logging.getLogger(getContext().system(), this);
        log.info("Created publisher at: " + self().path().toString());
    }

    public void preStart() throws Exception {
        client.open();
        connection = client.getConn();
    }

    @Override
    public void postStop() {
        client.close();
    }

    public void onReceive(Object message) throws Exception {
        if (message instanceof Message) {
            try {
                connection.publish((Message) message);
            } catch(IOException e) {
                // Publish failures are logged rather than rethrown, so the actor is not restarted
                // and keeps its connection.
                log.error(e.getMessage());
            }

        } else {
            unhandled(message);
        }
    }
}
