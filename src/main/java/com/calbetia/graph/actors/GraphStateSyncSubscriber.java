/*
 * Listens on the account's root change topic and feeds change sets published by other servers into
 * this server's graph. version holds the expected graph version, advanced both by local change
 * sets the parent forwards and by remote ones this actor applies. Each decoded remote change set
 * is related to that version: SAME is applied, via the parent when the version shares storage and
 * via the graph editor otherwise; NEXT, JUMP and BREAK make the parent reload when storage is
 * shared; anything else is ignored. The subscription is registered with the gateway in preStart.
 */
package com.calbetia.graph.actors;

import akka.actor.Cancellable;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.thrift.ChangeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscribes to changes published for the root account (acctName + "." + "0") through the messaging layer
 * and applies remote changes to this account's graph. */
public class GraphStateSyncSubscriber extends UntypedActor
{
    String account;
    String version;
    /**
     * Built once from account + ".0" with the GraphNotification service and the "change" op.
     */
    String topic;

    LoggingAdapter log;
    Teller gateway;
    Teller editor;

    private Map<String, Cancellable> usersNotify;

    /**
     * Also used by GraphStateSyncPublisher, so published and subscribed topics share the same
     * service name.
     */
    final static String notificationService = "GraphNotification";
    final static String notificationChangeOp = "change";
    final static String notificationLinkUpdateOp = "linkUpdate";

    public GraphStateSyncSubscriber(String acctName, String version)
    {
     	account = acctName;
     	this.version = version;
        this.log = Logging.getLogger(getContext().system(), this);
	    this.usersNotify = new HashMap<>();
	
        // handle missing actors by caching actor refs and sending through the selection while resolveOne looks up the path (lazy)
        this.gateway = new CachingSelectionTeller(getContext().actorSelection(Paths.topLevelPath("messagingGateway")), getContext().dispatcher(), self(), this.log);
        this.editor = new CachingSelectionTeller(getContext().actorSelection(Paths.actorPath(account, "graphEditor")), getContext().dispatcher(), self(), this.log);

        this.topic = Messages.subscriptionTopic(account + "." + "0",
            notificationService,
            notificationChangeOp);
    }

    public void preStart() throws Exception {

        // Subscribe to change notifications of the root account
        this.gateway.tell(new Messages.SubscribeWithDecoding(this.topic, com.calbetia.graph.thrift.ChangeSet::new));
    }

    public void onReceive(Object message) throws Exception
    {
        if (message instanceof Messages.DecodedSubscriptionMessage) {
            handleSubscription((Messages.DecodedSubscriptionMessage)message);
        }
        else if(message instanceof com.calbetia.graph.messages.ChangeSet){
            handleChangeSet((com.calbetia.graph.messages.ChangeSet)message);
        }
        else {
            unhandled(message);
        }
    }

    // track the version of local changes
    void handleChangeSet(com.calbetia.graph.messages.ChangeSet cs) {
        // Same rule the publisher applies, so both children advance their versions on the same
        // local change sets.
        if (cs.graphVersion != null && Version.isLocal(cs.graphVersion)) {
            version = Version.next(cs.graphVersion, cs.correlationId);
        }
    }

    /**
     * Apply remote change sets received through the subscription. */
    void handleSubscription(Messages.DecodedSubscriptionMessage fse) throws Exception {
        com.calbetia.graph.messages.ChangeSet cs;

        // Only a Thrift ChangeSet payload is processed; anything else is logged as invalid below.
        if (fse.payload != null && fse.payload instanceof com.calbetia.graph.thrift.ChangeSet) {
            // Ignore serialization errors
            try {
                // A change set that fails conversion is logged and dropped without touching
                // version.
                cs = ThriftTypeConversions.changeSet((com.calbetia.graph.thrift.ChangeSet)fse.payload);
            } catch (Exception e) {
                log.error(e.getMessage());
                return;
            }

            // Ignore local changes
            if (cs.graphVersion == null || Version.isLocal(cs.graphVersion)) {
                // Versionless change sets are dropped along with local ones, since local changes
                // reach this actor from the parent instead.
                return;
            }

            // The relation of the expected version to the remote version and correlation id
            // chooses between applying, reloading and ignoring.
            switch (Version.relate(version, cs.graphVersion, cs.correlationId)) {
                case SAME:
                    log.info("Got remote update " + cs.correlationId + " to graph " + cs.graphVersion);
                    // When storage is shared the parent applies the change in memory, and because
                    // this actor is the sender the parent does not send it back to the sync
                    // children; otherwise the editor commits it to this server's storage.
                    if (Version.sharesStorage(cs.graphVersion)) {
                        getContext().parent().tell(cs, self());
                    } else {
                        editor.tell(cs);
                    }
                    // The expected version advances as soon as the change is handed on, in both
                    // branches.
                    version = Version.next(cs.graphVersion, cs.correlationId);
                    break;
                case NEXT:
                case JUMP:
                case BREAK:
                    log.info("Out of sync with " + cs.graphVersion + ". Reloading");
                    if (Version.sharesStorage(cs.graphVersion)) {
                        // The parent stops this actor, reloads the graph and starts a new
                        // subscriber at the reloaded version.
                        getContext().parent().tell(MessageEnum.OUTOFSTATE, self());
                    } else {
                        // With separate storage nothing is reloaded and version stays unchanged.
                        log.error("out of sync with remote " + cs.graphVersion + " which has a different storage version");
                    }
                    break;
                default:
                    // Any other relation, such as an update older than the expected version, is
                    // only logged.
                    log.info("Ignoring old update " + cs.graphVersion);
                    break;
            }
        } else {
            log.error("got subscription message with invalid payload");
        }
    }
}
