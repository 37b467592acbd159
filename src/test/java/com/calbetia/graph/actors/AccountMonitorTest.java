/*
 * Drives a real AccountMonitor actor with Ready messages from empty Component actors and reads its
 * ActiveAccounts updates through a Subscriber actor that pushes them onto a static queue. An
 * account is listed once all required components of one incarnation have reported, and dropped
 * when its query actor stops. The tests check the order edge cases of restarts: a new incarnation
 * reporting before the old query actor's end is handled, and the end of a stale query actor
 * arriving after a newer incarnation is complete. The second test changes the static required set
 * and restores it.
 */
package com.calbetia.graph.actors;

import static org.junit.Assert.*;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.pattern.Patterns;

import com.calbetia.graph.messages.ActiveAccounts;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.Ready;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/** Accounts becoming active, and coming back after a restart whose messages arrive out of order. */
public class AccountMonitorTest {
    /**
     * Static because actors built from Props cannot reach the test instance; it is shared by both
     * tests.
     */
    static final BlockingQueue<ActiveAccounts> updates = new LinkedBlockingQueue<>();

    public static class Subscriber extends UntypedActor {
        @Override
        public void onReceive(Object message) {
            updates.add((ActiveAccounts) message);
        }
    }

    /**
     * Ignores every message; it exists only to give each component an actor the test can stop.
     */
    public static class Component extends UntypedActor {
        @Override
        public void onReceive(Object message) {
        }
    }

    static final FiniteDuration five = Duration.create(5, TimeUnit.SECONDS);
    ActorSystem system;
    ActorRef monitor;

    /** Starts one incarnation: a new actor for each component, whose Readys are sent in this order. */
    ActorRef[] incarnation(String... components) {
        // Each call makes new actors, returned in argument order, so callers pick the query actor
        // by its index.
        ActorRef[] refs = new ActorRef[components.length];
        for (int i = 0; i < components.length; i++) {
            refs[i] = system.actorOf(Props.create(Component.class));
            monitor.tell(new Ready(refs[i], "acct", components[i]), ActorRef.noSender());
        }
        return refs;
    }

    ActiveAccounts next() throws InterruptedException {
        // Waits up to five seconds for the next update and fails the test if none comes.
        ActiveAccounts a = updates.poll(5, TimeUnit.SECONDS);
        assertNotNull("no update from the monitor", a);
        return a;
    }

    @Test
    public void restartedAccountComesBackWhateverTheOrder() throws Exception {
        system = ActorSystem.create("accountMonitorTest");
        try {
            monitor = system.actorOf(Props.create(AccountMonitor.class));
            monitor.tell(MessageEnum.SUBSCRIBE, system.actorOf(Props.create(Subscriber.class)));
            // Subscribing yields an initial update, empty because nothing has reported.
            assertTrue(next().accounts.isEmpty());
            ActorRef query1 = incarnation("graphEditor", "query", "graphProvider", "streamer")[1];
            assertEquals(query1, next().accounts.get("acct").get("query"));

            // the new streamer reports before the old query actor's Terminated is handled
            incarnation("streamer");
            system.stop(query1);
            assertFalse(next().accounts.containsKey("acct"));
            ActorRef query2 = incarnation("graphEditor", "graphProvider", "query")[2];
            assertEquals(query2, next().accounts.get("acct").get("query"));

            // a whole new incarnation reports before the old query actor stops: the old one's end keeps it
            ActorRef query3 = incarnation("streamer", "graphEditor", "graphProvider", "query")[3];
            assertEquals(query3, next().accounts.get("acct").get("query"));
            // gracefulStop waits until query2 has stopped; no update may follow within a second,
            // and a STATUS ask must still show query3.
            Await.result(Patterns.gracefulStop(query2, five), five);
            assertNull(updates.poll(1, TimeUnit.SECONDS));
            ActiveAccounts status = (ActiveAccounts) Await.result(Patterns.ask(monitor, MessageEnum.STATUS, 5000L), five);
            assertEquals(query3, status.accounts.get("acct").get("query"));
        } finally {
            system.terminate();
        }
    }

    @Test
    public void accountsWithoutAQueryComponentActivateAndStayActive() throws Exception {
        system = ActorSystem.create("accountMonitorTest");
        // required is static and shared by every monitor, so it is saved here and restored in
        // finally even on failure.
        java.util.Set<String> required = AccountMonitor.required;
        AccountMonitor.required = java.util.Set.of("graphEditor", "graphProvider", "streamer");
        try {
            monitor = system.actorOf(Props.create(AccountMonitor.class));
            monitor.tell(MessageEnum.SUBSCRIBE, system.actorOf(Props.create(Subscriber.class)));
            assertTrue(next().accounts.isEmpty());
            incarnation("graphEditor", "graphProvider", "streamer");
            assertTrue(next().accounts.containsKey("acct"));
            // Restoring the full set before "other" reports means "other" needs its query actor,
            // so stopping that actor drops "other" while "acct" stays.
            AccountMonitor.required = required;
            ActorRef query = system.actorOf(Props.create(Component.class));
            for (String component : new String[] {"graphEditor", "query", "graphProvider", "streamer"}) {
                monitor.tell(new Ready(component.equals("query") ? query : system.actorOf(Props.create(Component.class)),
                    "other", component), ActorRef.noSender());
            }
            assertTrue(next().accounts.containsKey("other"));
            system.stop(query);
            ActiveAccounts after = next();
            assertFalse(after.accounts.containsKey("other"));
            assertTrue(after.accounts.containsKey("acct"));
        } finally {
            AccountMonitor.required = required;
            system.terminate();
        }
    }
}
