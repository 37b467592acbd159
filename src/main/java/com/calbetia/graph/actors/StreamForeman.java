/*
 * Keeps serialized stream payloads in memory, keyed by stream id, and publishes their chunks to a
 * messaging scope on request. It also manages one child StreamListener per user and inbox for
 * inbound streams. StreamRequest messages fill the resources map. A ThriftRequestStream looks up
 * its resource, publishes the chunks on a dispatcher future and answers the requester at once.
 * ListenToStream creates or reuses a listener, and later status and change-set requests go to that
 * listener under the same user.inbox key. Scheduled ClearResource and TimeOutListener messages
 * remove entries from the two maps.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.dispatch.Futures;
import akka.dispatch.OnFailure;
import akka.japi.Function;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.messages.ClearResource;
import com.calbetia.graph.messages.GetStreamStatus;
import com.calbetia.graph.messages.ListenToStream;
import com.calbetia.graph.messages.Ready;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.messages.ThriftApplyChanges;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.ThriftRequestStream;
import com.calbetia.graph.thrift.Chunk;
import com.calbetia.graph.thrift.StreamStatus;

import io.nats.client.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class StreamForeman extends WActor {

    /**
     * Stored stream payloads keyed by streamID; store refuses duplicates, and each stored entry is
     * queued for removal by a ClearResource.
     */
    Map<String, SerializedThriftObject.StreamRequest> resources = new HashMap<>();
    /**
     * Gateway used by streamResource; it is read from the future's thread as well as from the
     * actor thread.
     */
    Teller gateway = routes.tellerFor("messagingGateway");
    /**
     * Child listeners keyed by user + "." + inbox; an entry lives from the first ListenToStream
     * until its TimeOutListener fires.
     */
    Map<String, ActorRef> listeners = new HashMap<>();

    public StreamForeman(AccountContext acct) {
        super(acct);
    }

    @Override
    public void preStart() throws Exception {
        super.preStart();

        // Announces this actor to the top-level account monitor as the account's streamer once
        // started.
        getContext().actorSelection(Paths.topLevelPath("wkAccountMonitor"))
                .tell(new Ready(self(), account.name, "streamer"), self());
    }

    @Override
    protected boolean handle(Object message) throws Exception {

        if (message instanceof SerializedThriftObject.StreamRequest) {
            store((SerializedThriftObject.StreamRequest) message);
            return true;
        } else if (message instanceof ThriftRequestStream) {
            //Need a future for this, or a micro-actor that dies on completion
            ThriftRequestStream trs = (ThriftRequestStream) message;
            logger.info("Received " + trs.checkpoint());
            if (resources.containsKey(trs.resourceID)) {
                SerializedThriftObject.StreamRequest so = resources.get(trs.resourceID);
                // Publishing runs on the dispatcher so the actor keeps handling messages; the
                // future holds the StreamRequest captured here, so a later ClearResource does not
                // cut off a publication already running.
                Future<Boolean> f = Futures.future(() -> streamResource(scope(trs), trs.context.correlationId, so), getContext().dispatcher());
                // Failures of the publication are only logged, because the requester has already
                // been answered by complete.
                f.onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Throwable failure) throws Throwable {
                        logger.error(failure, "Publication future from stream foreman failed");
                    }
                }, getContext().dispatcher());
                // The requester is told the op completed right away, before any chunk is
                // necessarily sent.
                complete(trs);
            } else {
                // Unknown resource ids, including ones already cleared, fail the request with the
                // DATABASE_ERROR ordinal.
                trs.fail(false, ThriftErrorCodes.DATABASE_ERROR.ordinal(), "No such resource: " + trs.resourceID, self());
            }
            return true;
        } else if (message instanceof ClearResource) {
            // The key to drop is taken from the message's string form.
            String id = message.toString();
            if (resources.containsKey(id)) {
                resources.remove(id);
            }
            return true;
        } else if (message instanceof ThriftApplyChanges) {
            getChangesetFromStream((ThriftApplyChanges) message);
        } else if (message instanceof ListenToStream) {
            listenToStream((ListenToStream) message);
        } else if (message instanceof TimeOutListener) {
            timeoutListener((TimeOutListener) message);
        } else if (message instanceof GetStreamStatus) {
            getStreamStatus((GetStreamStatus) message);
        }
        return false;
    }

    /**
     * Marks the op completed and sends it back to its requester, with this actor as sender.
     */
    void complete(ThriftOp op) {
        logger.info("Publish requested for " + op.checkpoint());
        op.completed = true;
        op.requester.tell(op, self());

    }

    /**
     * Joins account, membership and mailbox with dots; for example "a1", "m2" and "in" give
     * "a1.m2.in".
     */
    String scope(ThriftRequestStream trs) {
        return trs.context.accountResourceId + "." + trs.context.membershipResourceId + "." + trs.mailbox;
    }

    /**
     * Encodes each chunk of the stream into a GraphStream publication under the given scope and
     * hands it to the gateway in chunk order. Any exception ends the loop and fails the future.
     */
    Boolean streamResource(String scope, String correlationId, SerializedThriftObject.StreamRequest so) throws Exception {
        for (Chunk chunk : so.object.chunks(so.streamID)) {
            Message m = new Messages.PublishWithEncoding("GraphStream", scope, "stream", correlationId, chunk, ActorSystemContainer.messagingOptions()).encode();
            gateway.tell(m);
            logger.info("Sending stream chunk for " + correlationId + " to scope " + scope);
        }
        return true;
    }

    void store(SerializedThriftObject.StreamRequest so) {
        // A second request for an existing streamID is logged as an error and dropped, so the
        // first payload stays until it is cleared.
        if (resources.containsKey(so.streamID)) {
            logError("Posting a stream", new Exception("Stream with requested id already exists: " + so.streamID));
            return;
        }
        resources.put(so.streamID, so);
        // Queues the eviction through the inherited schedule helper, with a delay argument of 600.
        schedule(600, new ClearResource(so.streamID), self(), true);

    }

    void listenToStream(ListenToStream message) {
        String fullInbox = message.context.user + "." + message.inbox;
        // Only the first request for a key creates a child and starts its fixed ten-minute
        // lifetime; later requests reuse that child without extending the timeout.
        if (!listeners.containsKey(fullInbox)) {
            ActorRef listener = getContext().actorOf(Props.create(StreamListener.class, account, message));
            listeners.put(fullInbox, listener);
            context().system().scheduler()
                    .scheduleOnce(Duration.create(10, TimeUnit.MINUTES),
                            self(),
                            new TimeOutListener(fullInbox),
                            getContext().dispatcher(), self());
        }
        // New and existing listeners both receive the request and answer it themselves.
        listeners.get(fullInbox).tell(message, self());
    }

    void getStreamStatus(GetStreamStatus message) {
        String fullInbox = message.context.user + "." + message.inbox;
        ActorRef listener = listeners.get(fullInbox);
        if (listener == null) {
            // With no listener for the key, the reply is a failed status sent from here.
            message.status = new StreamStatus(false).setErrorMessage("noSuchStream");
            message.completed = true;
            message.requester.tell(message, self());
        } else {
            // The original sender is passed along instead of this actor.
            listener.tell(message, context().sender());
        }
    }

    void timeoutListener(TimeOutListener tl) {
        ActorRef listener = listeners.get(tl.fullInbox);
        // Stops the child and forgets its key, so the next ListenToStream for the same user and
        // inbox builds a fresh listener with empty chunk state.
        listener.tell(PoisonPill.getInstance(), self());
        listeners.remove(tl.fullInbox);
    }

    class TimeOutListener {
        String fullInbox;

        TimeOutListener(String fullInbox) {
            this.fullInbox = fullInbox;
        }
    }

    void getChangesetFromStream(ThriftApplyChanges message) {
        // The change set's streamID takes the place of the inbox, so it must equal the inbox given
        // in ListenToStream for the listener to be found.
        ActorRef listener = listeners.get(message.context.user + "." + message.changeSet.streamID);
        if (listener == null) {
            message.fail(false, ThriftErrorCodes.UNAVAILABLE.ordinal(), "No streamed data has been received", self());
        } else {
            listener.tell(message, context().sender());
        }
    }

    //TODO: Determine a reasonable supervisor strategy for Listeners.
    private static SupervisorStrategy strategy = new OneForOneStrategy(10, Duration.create("1 minute"),
            new Function<Throwable, SupervisorStrategy.Directive>() {
                @Override
                public SupervisorStrategy.Directive apply(Throwable t) {
                    // Every failure is logged and mapped to stop, so this decider never restarts
                    // or resumes.
                    ActorSystemContainer.logError("Stream Listener died", (Exception) t);
                    return SupervisorStrategy.stop();
                }
            });
}
