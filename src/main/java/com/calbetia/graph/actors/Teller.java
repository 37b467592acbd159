/*
 * Minimal handle for sending a message, also exposing an ActorRef through sender.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;

public interface Teller {
    void tell(Object message);
    ActorRef sender();
}
