/*
 * Base actor with a live/suspended lifecycle built on the stash. goLive switches to
 * receiveWhenLive, runs onGoingLive, then replays stashed messages. suspend switches to
 * receiveWhenSuspended, which stashes everything except ping, pulse, status and restart, and
 * except a message that shouldGoLive accepts. Subclasses add behaviour by overriding handle and
 * then handleLast, tried in that order after the built-in messages. Repeating schedules are
 * recorded so that restart and stop can cancel them.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.ActorRefFactory;
import akka.actor.Cancellable;
import akka.actor.UntypedActorWithStash;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.messages.MessageEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.Option;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class WActor extends UntypedActorWithStash {

    protected AccountContext account;
    final protected LoggingAdapter logger;
    protected ActorRefCache routes;
    protected List<Cancellable> scheduledItems = new ArrayList<>();


    public WActor(AccountContext acct) {
        account = acct;
        logger = Logging.getLogger(getContext().system(), this);
        // Routes are resolved for this account's name through the context's actorSelection and
        // dispatcher; tellPath delegates to this cache.
        routes = new ActorRefCache(account.name, ((ActorRefFactory) getContext())::actorSelection,
                getContext().dispatcher(), self(), logger);
    }

    /**
     * Goes live before any message is processed. A subclass that overrides preStart without
     * calling goLive stays in onReceive, which stashes every message.
     */
    public void preStart() throws Exception {
        goLive();
    }

    public void tellPath(String path, Object message) {
        routes.tellPath(path, message);
    }

    /**
     * The time is in seconds. A repeating schedule first fires after that delay and then every
     * delay, e.g. 30 fires at 30s, 60s, 90s. One-shot handles are not kept, so preRestart and
     * postStop cannot cancel them.
     */
    protected void schedule(long time, Object message, ActorRef actorRef, boolean once) {
        FiniteDuration d = Duration.create(time, TimeUnit.SECONDS);
        if (once) {
            getContext().system().scheduler().scheduleOnce(
                d, actorRef, message, getContext().dispatcher(), self());
        } else {
            Cancellable schedule = getContext().system().scheduler().schedule(
                d, d, actorRef, message, getContext().dispatcher(), self());
            scheduledItems.add(schedule);
        }
    }

    public void logError(String origin, Exception e) {
        String message = String.format("%s failed with: %s\n%s",
                origin, e.getMessage(), Logging.stackTraceFor(e));
        logger.error(message);
    }

    public void onReceive(Object message) throws Exception {
        stash(); // we haven't started yet
    }

    public void receiveWhenLive(Object message) throws Exception {

        if (message.equals(MessageEnum.PING)) {
            sender().tell(MessageEnum.PONG, self());
        } else if (message.equals(MessageEnum.PULSE)) {
            // noop
        } else if (message.equals(MessageEnum.STATUS)) {
            logger.info(status());
        } else if (message.equals(MessageEnum.RESTART)) {
            // Throwing hands the actor to its supervisor for a restart, which runs preRestart
            // below.
            throw new Exception("Restarting Actor");
        } else if (handle(message)) {
            // noop
        } else if (handleLast(message)) {
            // noop
        } else {
            unhandled(message);
        }
    }

    protected void onGoingLive() {
        // NO OP
    }

    protected void onSuspending() {
        // NO OP
    }

    protected void goLive() {
        logger.info("Going live");
        // become must come before unstashAll so that replayed messages reach receiveWhenLive;
        // onGoingLive runs before any of them.
        getContext().become(this::receiveWhenLive);
        onGoingLive();
        unstashAll();
    }

    protected void suspend() {
        onSuspending();
        getContext().become(this::receiveWhenSuspended);
    }

    /**
     * Command messages can determine whether actor should go live
     *
     * @return boolean should the actor go live (yes)
     */
    protected boolean shouldGoLive(Object message) {
        if (message instanceof AccountContext) {
            // The new account replaces the old one before goLive runs, so replayed messages see
            // it.
            account = (AccountContext) message;
            return true;
        } else {
            return false;
        }
    }

    public void receiveWhenSuspended(Object message) throws Exception {
        if (shouldGoLive(message)) {
            goLive();
        } else if (message.equals(MessageEnum.PING)) {
            sender().tell(MessageEnum.PONG, self());
        } else if (message.equals(MessageEnum.PULSE)) {
            // noop
        } else if (message.equals(MessageEnum.STATUS)) {
            logger.info(status());
        } else if (message.equals(MessageEnum.RESTART)) {
            throw new Exception("Restarting Actor");
        } else {
            // Stays stashed until the next goLive replays it.
            stash();
        }
    }


    public AccountContext account() {
        return account;
    }

    public String status() {
        return String.format("alive");
    }

    protected boolean handle(Object message) throws Exception {
        return false;
    }

    protected boolean handleLast(Object message) throws Exception {
        return false;
    }

    @Override public void preRestart(Throwable reason, Option<Object> message) {
        // Unwatching first means the children's termination does not come back as Terminated
        // messages.
        for (ActorRef each : getContext().getChildren()) {
            getContext().unwatch(each);
            getContext().stop(each);
        }
        for (Cancellable schedule : scheduledItems) {
            schedule.cancel();
        }
        // The parent is told before super.preRestart runs its default child handling and postStop.
        getContext().parent().tell(MessageEnum.RESTARTING, self());
        super.preRestart(reason, message);
    }

    @Override
    public void postStop() {
        // Only repeating schedules are in this list.
        for (Cancellable schedule : scheduledItems) {
            schedule.cancel();
        }
        super.postStop();
    }
}
