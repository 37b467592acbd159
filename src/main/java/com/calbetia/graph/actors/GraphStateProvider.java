/*
 * Holds the account's current immutable graph and latest change set in memory and serves them as
 * GraphState messages. At start it loads the graph from the change log and starts sync subscriber
 * and publisher children at that version. Each incoming ChangeSet is applied with withChanges and
 * broadcast to every subscription; change sets not sent by the sync subscriber are also forwarded
 * to both sync children. OUTOFSTATE stops both children, reloads the graph, starts new children
 * and pushes the fresh state. subscriptions maps each requesting actor to the actor that receives
 * its updates: the requester itself, or a NotifierWorker child when a filter is given.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.frugal.linking.notification.model.Notification;
import com.calbetia.graph.AccountContext;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeNotificationRequest;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.GraphState;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.Ready;
import com.calbetia.graph.messages.ThriftNotifyForUser;
import com.calbetia.graph.messages.ViewRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import scala.Option;

public class GraphStateProvider extends WActor {

    /**
     * Key is the requester, value is the actor that gets GraphState; the two differ only when a
     * NotifierWorker was created for a filter.
     */
    private Map<ActorRef, ActorRef> subscriptions;
    private WGraph wgraph;
    /**
     * Paired with wgraph in every GraphState; after a load it is an empty change set that only
     * carries the loaded version.
     */
    private ChangeSet latestChange;
    private ActorRef synchSubscriber;
    private ActorRef synchPublisher;

    LoggingAdapter logger = Logging.getLogger(getContext().system(), this);

    public GraphStateProvider(AccountContext account)
    {
        super(account);
        subscriptions = new HashMap<>();
    }

    public void preStart() throws Exception {
        // The graph is loaded before startSync because both children are created with
        // latestChange.graphVersion.
        loadGraph();
        super.preStart();
        startSync();

        getContext().actorSelection(Paths.topLevelPath("wkAccountMonitor")).tell(new Ready(self(), account.name, "graphProvider"), self());
    }

    /**
     * Reads the account's graph from the change log.
     */
    void loadGraph() {
        wgraph = account.reader(null).wgraph();

        // A placeholder change set: no changes, the current time, the last correlation id taken
        // from the loaded version, uid "0", and the loaded version.
        latestChange = new ChangeSet(
            new ArrayList<>(), // changes
            new Date().getTime(), // timestamp
            Version.parse(wgraph.version).lastCorrelationID(), // correlationId
            "0", // uid
            account.name, // acctName
            null,
            wgraph.version);
    }

    /**
     * Starts the sync subscriber and publisher at the graph's version.
     */
    void startSync() {
        // Both children start from the same version string so local and remote tracking begin in
        // step.
        synchSubscriber = getContext().actorOf(Props.create(
            GraphStateSyncSubscriber.class,
            account.name, latestChange.graphVersion));
        synchPublisher = getContext().actorOf(Props.create(
            GraphStateSyncPublisher.class,
            account.name, latestChange.graphVersion));
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        super.preRestart(reason, message);
    }

    public boolean handle(Object message) throws Exception {
        if (message instanceof ChangeNotificationRequest) {
            return buildSubscriber((ChangeNotificationRequest) message);
        } else if (message.equals(MessageEnum.UNSUBSCRIBE)) {
            // UNSUBSCRIBE removes the sender's subscription.
            return stopSubscriber();
        } else if (message instanceof ThriftNotifyForUser) {
            // Per-user notify requests go to both sync children; the checks below then do not
            // match, so handle ends with false.
            synchPublisher.tell(message, self());
            synchSubscriber.tell(message, self());
        }


        if (message instanceof ChangeSet) {
            // Change sets from the sync subscriber came from another server and are not sent back
            // to the sync children; any others are forwarded so the publisher can publish local
            // ones and the subscriber can track the version.
            if (!sender().equals(synchSubscriber)) {
                synchPublisher.tell(message, self());
                synchSubscriber.tell(message, self());
            }

            latestChange = (ChangeSet) message;
            // The in-memory graph is replaced by the result of applying the change set, and the
            // same GraphState goes to each subscription below.
            wgraph = wgraph.withChanges(latestChange);
            logger.info(String.format("Change set %s with %d changes received", latestChange.correlationId, latestChange.changes.size()));
            GraphState gs = new GraphState(wgraph, latestChange);
            for (Map.Entry<ActorRef, ActorRef> e : subscriptions.entrySet()) {
                e.getValue().tell(gs, self());
            }
            return true;
        } else if (message == MessageEnum.OUTOFSTATE) {
            // Another server's change set does not follow this version: reload as at start.
            logger.info("Out of sync: reloading the graph from the change log");
            // The old children are stopped so replacements start at the reloaded version rather
            // than the one that fell out of sync.
            getContext().stop(synchSubscriber);
            getContext().stop(synchPublisher);
            loadGraph();
            startSync();
            GraphState gs = new GraphState(wgraph, latestChange);
            // Each subscription's recipient gets the reloaded state at once.
            subscriptions.values().forEach(s -> s.tell(gs, self()));
            return true;
        } else if (message instanceof ViewRequest) {
            // A view request is answered once to its sender without creating a subscription.
            sender().tell(new GraphState(wgraph, latestChange), self());
            return true;
        } else if (message instanceof Notification) {
            // forward the linkUpdate notification from frugal to sync publisher
            synchPublisher.tell(message, self());
        }

        return false;
    }

    /**
     * With a filter, a NotifierWorker child is created for the sender and request and receives the
     * broadcasts; without one the sender receives them directly.
     */
    private boolean buildSubscriber(ChangeNotificationRequest message) {

        if(message.filter != null) {
            ActorRef subscriber = getContext().actorOf(
                Props.create(
                    NotifierWorker.class,
                    sender(),
                    message));
            subscriptions.put(sender(), subscriber);
        }
        else {
            subscriptions.put(sender(), sender());
        }


        // On initialization, passes state to requesting subscriptions
        // If graph is null on init, no message is made at this time
        if (wgraph != null)
            sender().tell(new GraphState(wgraph, latestChange), self());

        return true;
    }

    private boolean stopSubscriber() {
        // Removes subscriber if it exists
        if (subscriptions.containsKey(sender())) {
            ActorRef receiver = subscriptions.get(sender());
            // The stored recipient differs from the sender only for a NotifierWorker child, which
            // is stopped with a PoisonPill; an unknown sender is a no-op that still returns true.
            if (receiver.compareTo(sender()) != 0) {
                receiver.tell(PoisonPill.getInstance(),self());
            }
            subscriptions.remove(sender());
        }
        return true;
    }



}
