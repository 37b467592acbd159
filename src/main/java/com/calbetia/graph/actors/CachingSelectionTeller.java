/*
 * Delivers messages to an actor selection, sending through the selection until resolveOne yields
 * an ActorRef and then sending straight to the cached ref. The constructor starts the first lookup
 * with a 2000 ms timeout. Each tell made while no ref is cached starts another lookup, and the
 * resolving flag stops a second one from starting while one is pending. The lookup callbacks run
 * on the given execution context and write ref and resolving, which tell also reads.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.dispatch.OnFailure;
import akka.dispatch.OnSuccess;
import akka.event.LoggingAdapter;

import java.util.concurrent.TimeUnit;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.FiniteDuration;

// cache result of selection.resolveOne
public class CachingSelectionTeller implements Teller {
    private final ActorSelection selection;
    private final ExecutionContext executionContext;
    private final ActorRef sender;
    public ActorRef ref;
    private final LoggingAdapter log;
    public boolean resolving;
    public FiniteDuration timeout;

    public CachingSelectionTeller(ActorSelection selection, ExecutionContext ec, ActorRef sender, LoggingAdapter log) {
        this.selection = selection;
        this.executionContext = ec;
        this.sender = sender;
        this.log = log;
        this.ref = null;
        this.resolving = false;
        this.timeout = new FiniteDuration(2000L, TimeUnit.MILLISECONDS);

        resolveRefFuture();
    }

    void resolveRefFuture() {
        // Nothing to do while a lookup is pending or once a ref is cached, so repeated tells
        // before resolution start only one resolveOne.
        if (resolving || ref != null) {
            return;
        }
        // Set before resolveOne is called so that a tell arriving before the future completes does
        // not launch a parallel lookup.
        this.resolving = true;
        Future<ActorRef> resolve = selection.resolveOne(timeout);
        resolve.onSuccess(new OnSuccess<ActorRef>() {
            @Override
            public void onSuccess(ActorRef actorRef) throws Throwable {
                ref = actorRef;
                log.info("Got actor ref for selection " + selection.pathString());
                resolving = false;
            }
        }, executionContext);
        resolve.onFailure(new OnFailure() {
            @Override
            public void onFailure(Throwable throwable) throws Throwable {
                log.error(throwable, "trying to get actor ref for selection " + selection.pathString());
                // Failure only clears the flag and leaves ref null, so the next tell falls back to
                // the selection and retries the lookup.
                resolving = false;            }
        }, executionContext);
    }

    public void tell(Object msg) {
        if (ref == null) {
            // Messages are still delivered through the selection while unresolved, so nothing is
            // held back waiting for the lookup.
            selection.tell(msg, sender);
            resolveRefFuture();
        }
        else {
            ref.tell(msg, sender);
        }
    }

    public ActorRef sender() {
        return sender;
    }
}
