/*
 * Encodes PublishWithEncoding messages into NATS messages off the actor's thread and pipes each
 * result to the publisher actor. The actor's options are passed to withDefaultOptions before
 * encoding, and a failed encoding reaches the publisher as an Akka Status.Failure.
 */
package com.calbetia.graph.actors.messaging;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.pattern.Patterns;

import com.calbetia.messaging_sdk.Options;

import io.nats.client.Message;

import scala.concurrent.Future;

public class Encoder extends UntypedActor {

    Options options;
    ActorRef publisher;

    public Encoder(ActorRef publisher, Options options) {
        this.options = options;
        this.publisher = publisher;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Messages.PublishWithEncoding) {
            Future<Message> m = Futures.future(
                ()->((Messages.PublishWithEncoding)message).withDefaultOptions(this.options).encode(),
                getContext().dispatcher()
            );
            Patterns.pipe(m, getContext().dispatcher()).to(this.publisher);
        } else {
            unhandled(message);
        }
    }
}
