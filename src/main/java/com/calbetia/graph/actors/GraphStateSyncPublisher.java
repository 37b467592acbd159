/*
 * Publishes this server's local account changes through the messaging gateway, along with
 * link-update notifications to the global topic. Each local ChangeSet goes with its full changes
 * to the root user "0" and to the creating user, and with an empty change list to "global". When
 * users have registered through ThriftNotifyForUser within the last ten minutes, the query actor
 * is asked which of them see the change, and its UsersSeeChange reply is published to each listed
 * user. usersNotify holds one expiry timer per registered membership; registering again replaces
 * the timer. Gateway and query are both reached through CachingSelectionTeller.
 */
package com.calbetia.graph.actors;

import akka.actor.Cancellable;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.frugal.linking.notification.model.Notification;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DoUsersSeeChange;
import com.calbetia.graph.messages.ThriftNotifyForUser;
import com.calbetia.graph.messages.UsersSeeChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;

import scala.concurrent.duration.Duration;

/**
 * The GraphStateSyncPublisher publishes local changes made to the account graph through the
 * messaging gateway.
 * */
public class GraphStateSyncPublisher extends UntypedActor {
    String account;
    /**
     * Advanced with Version.next after each local change set this actor publishes.
     */
    String version;

    LoggingAdapter log;
    Teller gateway;
    Teller query;

    /**
     * Membership id mapped to the scheduled message that will drop it after ten minutes.
     */
    private Map<String, Cancellable> usersNotify;

    public GraphStateSyncPublisher(String account, String version) {
        this.account = account;
        this.version = version;
        this.log = Logging.getLogger(getContext().system(), this);
        this.usersNotify = new HashMap<>();
        // handle missing actors by caching actor refs and sending through the selection while resolveOne looks up the path (lazy)
        this.gateway = new CachingSelectionTeller(getContext().actorSelection(Paths.topLevelPath("messagingGateway")), getContext().dispatcher(), self(), this.log);
        this.query = new CachingSelectionTeller(getContext().actorSelection(Paths.actorPath(account, "query")), getContext().dispatcher(), self(), this.log);
    }

    /**
     * The topic is account + "." + user, so account "a1" and user "0" give "a1.0", the root topic
     * the sync subscriber listens on.
     */
    Messages.PublishWithEncoding pubMessage(String user, String correlationId, String op, TBase payload) {
        return new Messages.PublishWithEncoding(
            GraphStateSyncSubscriber.notificationService,
            account + "." + user,
            op,
            correlationId,
            payload);
    }

    public void onReceive(Object message) throws Exception{
        if (message instanceof ChangeSet) {
            handleChangeSet((ChangeSet)message);
        }
        else if (message instanceof ThriftNotifyForUser) {
            notifyForUser((ThriftNotifyForUser) message);
        }
        else if (message instanceof CancelNotifyForUser) {
            cancelNotifyForUser(((CancelNotifyForUser)message).user);
        }
        else if (message instanceof UsersSeeChange) {
            usersSeeChange((UsersSeeChange)message);
        }

        else if (message instanceof Notification) {
            handleLinkingNotification((Notification) message);
        }
        else {
            unhandled(message);
        }

    }

    void handleLinkingNotification(Notification notification) {
        // publish the link update notification to the global topic through the gateway
        this.gateway.tell(pubMessage("global", UUID.randomUUID().toString(), "linkUpdate", notification));
    }

    void handleChangeSet(ChangeSet cs) {

        log.info("Sync publisher received changeset " + cs.correlationId);
        // Non-local or versionless change sets are skipped, so remote changes forwarded by the
        // provider are never published again.
        if (cs.graphVersion == null || ! Version.isLocal(cs.graphVersion)) {
            log.info("Sync publisher ignoring change" + cs.correlationId +
                " because " + ((cs.graphVersion == null) ? "version is null" : "version is not local"));
            return;
        }

        this.version = Version.next(cs.graphVersion, cs.correlationId);
        com.calbetia.graph.thrift.ChangeSet tcs = ThriftTypeConversions.changeSetToThrift(cs);

        // Root topic first, then the creating user's own topic, both with the full change list.
        this.gateway.tell(pubMessage("0", cs.correlationId, "change", tcs));
        this.gateway.tell(pubMessage(cs.uid, cs.correlationId, "change", tcs));

        if (!usersNotify.isEmpty()) {
            // The keys are copied into a new list so the query request does not depend on later
            // changes to usersNotify.
            this.query.tell(new DoUsersSeeChange(cs, new ArrayList<>(usersNotify.keySet())));
        }

        // Global gets a copy without the changes; the gateway encodes the two above later
        this.gateway.tell(pubMessage("global", cs.correlationId, "change", new com.calbetia.graph.thrift.ChangeSet(
            tcs.accountID, tcs.correlationID, tcs.timeStamp, new ArrayList<>(), tcs.graphVersion, tcs.membershipID)));

        log.info("Sync publisher published changeset " + cs.correlationId + " with to version " + this.version + " to root, global, creating user " + cs.uid + ". Checking visibilty for " + Integer.toString(usersNotify.size()) + " subscribed users");
    }



    void notifyForUser(ThriftNotifyForUser message) {
        final String membership = message.context.user;
        // Registering again cancels the earlier timer so it cannot drop the fresh entry before its
        // own ten minutes are up.
        if (usersNotify.containsKey(membership)) {

            Cancellable c = usersNotify.get(membership);
            c.cancel();
        }

        // After ten minutes a CancelNotifyForUser for this membership arrives back at this actor
        // and removes it.
        Cancellable cancellable = context()
            .system()
            .scheduler()
            .scheduleOnce(
                Duration.create(10, TimeUnit.MINUTES),
                self(),
                new CancelNotifyForUser(membership),
                getContext().dispatcher(),
                self());

        usersNotify.put(membership, cancellable);
    }

    void usersSeeChange(UsersSeeChange message) {
        // The change is converted once and the same Thrift object is published to each user the
        // query reported.
        com.calbetia.graph.thrift.ChangeSet tcs = ThriftTypeConversions.changeSetToThrift(message.cs);
        for (String user : message.users) {
            log.info("Sync publisher published changeset " + message.cs.correlationId + " for subscribed user " + user);
            this.gateway.tell(pubMessage(user, message.cs.correlationId, "change", tcs));
        }
    }

    void cancelNotifyForUser(String user) {
        // Runs when the expiry message arrives, so only the map entry is removed and no timer
        // needs cancelling.
        usersNotify.remove(user);
    }

    class CancelNotifyForUser
    {
        public final String user;
        CancelNotifyForUser(String user) { this.user = user; }
    }

}
