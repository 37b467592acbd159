/*
 * Wraps each linking-service call as a command object that an actor runs later. Subclasses choose
 * which shared fields to fill through the private constructor. Each execute stores the token, runs
 * one or more blocking client calls on the actor context's dispatcher and returns the resulting
 * Scala Future. Every helper builds a fresh FContext from oaToken and the three membership
 * identifiers, so oaToken must be set before any helper runs, and every execute sets it first.
 * Publish reports failures back to its caller through onFailure, and Sync pages through all links,
 * sends them to its caller as a SET action, then forwards any pending notification.
 */
package com.calbetia.graph.messages.link;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.dispatch.Futures;
import akka.dispatch.OnSuccess;

import com.calbetia.frugal.linking.api.model.Link;
import com.calbetia.frugal.linking.api.model.LinksResults;
import com.calbetia.frugal.linking.frontend.FLinkingService;
import com.calbetia.frugal.linking.notification.model.NotificationWithContext;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.messaging_sdk.iam.IamContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.thrift.TException;

import scala.concurrent.Future;

public abstract class LinkRPC {

    /**
     * Identity sent as membership headers on every request through getFContext.
     */
    final String userId;
    final String membershipId;
    final String accountId;

    /**
     * Boxed so subclasses can leave them null: only Create and Ack set txId, and Sync leaves
     * revision null as well.
     */
    final Long txId;
    final Long revision;

    /**
     * Linking scope: "graph" for Create, Publish and Sync, supplied by the caller for Ack, and
     * null for Update and Remove.
     */
    final String scope;

    /**
     * Key-value pairs to write; Remove fills it with each target mapped to itself, and only its
     * key set is sent. Null for Ack, Publish and Sync.
     */
    final Map<String, String> values;

    /**
     * Actor that Publish and Sync report to; null in every other subclass.
     */
    final ActorRef caller;

    /**
     * Written by execute on each run rather than at construction; getFContext reads it for every
     * request.
     */
    protected String oaToken;

    /**
     * Private, so only the nested subclasses below can extend this class.
     */
    private LinkRPC(String userId, String membershipId, String accountId, String scope, Long txId,
            Long revision, Map<String, String> values, ActorRef caller) {
        this.userId = userId;
        this.membershipId = membershipId;
        this.accountId = accountId;
        this.scope = scope;
        this.revision = revision;
        this.txId = txId;
        this.values = values;
        this.caller = caller;
    }

    /**
     * Starts the work asynchronously on the context's dispatcher; a TException thrown by a helper
     * fails the returned future instead of escaping to the caller.
     */
    public abstract Future execute(FLinkingService.Client linkingClient, ActorContext context,
            String oaToken);

    /**
     * Builds a new context per call: the IAM token first, then the user, account and membership
     * headers, each step returning the context used by the next.
     */
    private FContext getFContext() {
        FContext fContext = new FContext();
        fContext = IamContext.setIamToken(fContext, oaToken);
        fContext = IamContext.setMembershipHeaders(fContext, userId, accountId, membershipId);
        return fContext;
    }

    /**
     * Each RPC helper returns true or throws, so results can be chained with && and a failed call
     * surfaces as a failed future.
     */
    Boolean update(final FLinkingService.Client linkingClient) throws TException {
        linkingClient.updateValues(getFContext(), values, revision);
        return true;
    }

    /**
     * Publishes only this object's scope, at the stored revision.
     */
    Boolean publish(final FLinkingService.Client linkingClient) throws TException {
        linkingClient.publish(getFContext(), Collections.singletonList(scope), revision);
        return true;
    }

    /**
     * Sends only the keys of values; the mapped values are not used here.
     */
    Boolean remove(final FLinkingService.Client linkingClient) throws TException {
        linkingClient.remove(getFContext(), new ArrayList<>(values.keySet()), revision);
        return true;
    }

    /**
     * Acknowledges the notification identified by txId within scope at the stored revision.
     */
    Boolean ack(final FLinkingService.Client linkingClient) throws TException {
        linkingClient.acknowledgeNotification(getFContext(), txId, scope, revision);
        return true;
    }

    /**
     * Pages through all links at head in the "graph" scope, accumulating each non-empty batch. The
     * loop stops on an empty batch, on a response without a next cursor, or when the returned
     * cursor equals nextCursor, which stays null throughout. Example: batches of 100, 100 and then
     * an empty one give 200 links in 2 iterations.
     */
    List<Link> getLinks(final FLinkingService.Client linkingClient) throws TException {
        List<Link> final_results = new ArrayList<>();
        String nextCursor = null;
        List<String> l = new ArrayList<>();
        l.add("graph");
        FContext fContext = getFContext();
        LinksResults results = linkingClient.getAtHead(fContext, l, nextCursor, null);
        // Counts fetched non-empty batches and is used only in the log line.
        int iterations = 0;
        while (results.results.size() > 0) {
            final_results.addAll(results.results);
            iterations++;
            if (!results.isSetDeprecatedNextCursor()
                    || results.deprecatedNextCursor == nextCursor) {
                break;
            }
            // Each later page gets a fresh context and the cursor returned by the previous
            // response.
            results = linkingClient.getAtHead(getFContext(), l, results.deprecatedNextCursor, null);
        }
        ActorSystemContainer.logInfo("LinkRPC", String
                .format("getLinks: pulled %s links in %s batches.", final_results.size(), iterations));
        return final_results;
    }

    /**
     * Looks for one pending notification in the "graph" scope; if found, caller is told a
     * DecodedSubscriptionMessage whose topic uses this object's scope, with gateway as the sender.
     * Returns true whether or not one was found.
     */
    Boolean syncLinks(final FLinkingService.Client linkingClient, final ActorRef gateway)
            throws TException {
        NotificationWithContext n = checkLinkingNotification(linkingClient, "graph");
        if (n != null) {
            ActorSystemContainer.logInfo("LinkRPC", String.format(
                    "syncLinks: Found un-handled notification in scope, forwarding to ClientGateway for processing. %s",
                    n.getNotification().getBody().toString()));
            caller.tell(new Messages.DecodedSubscriptionMessage(
                    Messages.subscriptionTopic(scope, "LinkingNotification", "Notification"), getFContext(),
                    n.getNotification()), gateway);
        }
        return true;
    }

    /**
     * The scope parameter shadows the field. A next transaction ID of 0 is treated as nothing
     * pending and yields null; otherwise the notification with that ID is fetched.
     */
    NotificationWithContext checkLinkingNotification(FLinkingService.Client linkingClient, String scope)
            throws TException {
        long nextId = linkingClient.getNextNotificationTxID(getFContext(), scope);

        if (nextId == 0) {
            return null;
        }

        return linkingClient.getNotification(getFContext(), nextId, scope, null, null);
    }

    /**
     * No-op by default; only Publish overrides it to notify its caller.
     */
    public void onFailure(Throwable e, ActorRef sender) {
    }

    @Override
    public String toString() {
        return String.format("%s", this.getClass().getSimpleName());
    }

    /**
     * Acknowledges notification txId in the "graph" scope, then writes values; no caller is kept.
     */
    public static class Create extends LinkRPC {
        public Create(String userId, String membershipId, String accountId, long txId, long revision,
                Map<String, String> values) {
            super(userId, membershipId, accountId, "graph", txId, revision, values, null);
        }

        @Override
        public Future execute(final FLinkingService.Client linkingClient, final ActorContext context,
                final String oaToken) {
            this.oaToken = oaToken;
            // The returned future fails when the ack, or the update after it, fails.
            Future<Boolean> f = Futures.future(() -> ack(linkingClient) && update(linkingClient), context.dispatcher());
            return f;
        }

        @Override
        public String toString() {
            return String.format("%s: TxId %s, %s", super.toString(), txId, values.keySet());
        }
    }

    /**
     * Writes values at the given revision with no scope or transaction.
     */
    public static class Update extends LinkRPC {

        public Update(String userId, String membershipId, String accountId, long revision,
                Map<String, String> values) {
            super(userId, membershipId, accountId, null, null, revision, values, null);
        }

        @Override
        public Future execute(final FLinkingService.Client linkingClient, final ActorContext context,
                final String oaToken) {
            this.oaToken = oaToken;
            return Futures.future(() -> update(linkingClient), context.dispatcher());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", super.toString(), values.keySet());
        }
    }

    /**
     * Acknowledges a notification only; revision is boxed here and may be null.
     */
    public static class Ack extends LinkRPC {
        public Ack(String userId, String membershipId, String accountId, String scope, long txId,
                Long revision) {
            super(userId, membershipId, accountId, scope, txId, revision, null, null);
        }

        @Override
        public Future execute(final FLinkingService.Client linkingClient, final ActorContext context,
                final String oaToken) {
            this.oaToken = oaToken;
            return Futures.future(() -> ack(linkingClient), context.dispatcher());
        }

        @Override
        public String toString() {
            return String.format("%s: TxId %s", super.toString(), txId);
        }
    }

    /**
     * Publishes the "graph" scope at revision and keeps caller for failure reports.
     */
    public static class Publish extends LinkRPC {
        public Publish(String userId, String membershipId, String accountId, long revision,
                ActorRef caller) {
            super(userId, membershipId, accountId, "graph", null, revision, null, caller);
        }

        @Override
        public Future execute(final FLinkingService.Client linkingClient, final ActorContext context,
                final String oaToken) {
            this.oaToken = oaToken;
            return Futures.future(() -> publish(linkingClient), context.dispatcher());
        }

        @Override
        public void onFailure(Throwable failure, ActorRef sender) {
            // revision is never null here because the constructor takes a primitive long, so
            // unboxing into PublishFailure cannot throw.
            caller.tell(new PublishFailure(revision, failure), sender);
        }

        @Override
        public String toString() {
            return String.format("%s: Revision %s", super.toString(), revision);
        }
    }

    public static class Remove extends LinkRPC {
        public Remove(String userId, String membershipId, String accountId, long revision,
                Collection<String> targets) {
            // Each target becomes both key and value; duplicate targets make Collectors.toMap
            // throw IllegalStateException before the object is built.
            super(userId, membershipId, accountId, null, null, revision,
                    targets.stream().collect(Collectors.toMap(t -> t, Function.identity())), null);
        }

        @Override
        public Future execute(final FLinkingService.Client linkingClient, final ActorContext context,
                final String oaToken) {
            this.oaToken = oaToken;
            return Futures.future(() -> remove(linkingClient), context.dispatcher());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", super.toString(), values.keySet());
        }
    }

    /**
     * Reads every link, reports the targets, then checks for a pending notification; holds no
     * revision or values.
     */
    public static class Sync extends LinkRPC {
        public Sync(String userId, String membershipId, String accountId, ActorRef caller) {
            super(userId, membershipId, accountId, "graph", null, null, null, caller);
        }

        @Override
        public Future execute(final FLinkingService.Client linkingClient, final ActorContext context,
                final String oaToken) {
            this.oaToken = oaToken;
            Future<List<Link>> f = Futures.future(() -> getLinks(linkingClient), context.dispatcher());
            // Runs only after getLinks succeeds; a failure there skips both the SET message and
            // the notification check.
            f.onSuccess(new OnSuccess<List<Link>>() {
                @Override
                public void onSuccess(List<Link> links) throws Throwable {
                    // Sends each link's target in one SET action, with this actor as sender.
                    caller.tell(new LinkAction(
                            links.stream().map(t -> t.target).collect(Collectors.toList()),
                            LinkAction.Operation.SET), context.self());
                    // This actor is passed as the gateway, so it appears as the sender of any
                    // forwarded notification. Exceptions here do not change f, which has already
                    // completed with the links.
                    syncLinks(linkingClient, context.self());
                }
            }, context.dispatcher());
            // The caller receives the link list itself; the callback's work is not part of this
            // future.
            return f;
        }
    }
}
