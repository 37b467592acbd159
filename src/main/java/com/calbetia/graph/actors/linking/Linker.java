/*
 * Keeps this account's set of link targets and relays linking traffic between the graph and the
 * linking service, reaching other actors by path. At start it asks graphProvider for change
 * notifications and subscribes through messagingGateway to linking notifications, which come back
 * decoded into handle. Link creations, breaks and receipts arrive that way, while LinkAction
 * messages edit the target set directly. The first GraphState triggers a Sync RPC to linkGateway,
 * and later ones with a change operation start a LinkUpdateExtra child. Publish, create and ack
 * RPCs all stamp the latest change-set timestamp, so each needs a GraphState to have arrived
 * first.
 */
package com.calbetia.graph.actors.linking;

import akka.actor.Props;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.calbetia.frugal.linking.api.model.ErrorCode;
import com.calbetia.frugal.linking.api.model.Link;
import com.calbetia.frugal.linking.notification.model.LinkBody;
import com.calbetia.frugal.linking.notification.model.Notification;
import com.calbetia.frugal.linking.notification.model.ReceiptBody;
import com.calbetia.frugal.linking.notification.model.ReceiptType;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.AccountContext;
import com.calbetia.graph.LinkingUtil;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.actors.Paths;
import com.calbetia.graph.actors.WActor;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.messages.ChangeNotificationRequest;
import com.calbetia.graph.messages.GraphState;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftPublishLinks;
import com.calbetia.graph.messages.link.LinkAction;
import com.calbetia.graph.messages.link.LinkRPC;
import com.calbetia.graph.messages.link.LinkTarget;
import com.calbetia.graph.messages.link.PublishFailure;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Actor for sending and receiving PublishLinks RPCs.
 * It depends upon having a Linking Gateway.
 */
public class Linker extends WActor {

    /**
     * Replaced whole on every change and never mutated, so a set handed to a child actor stays a
     * fixed snapshot while this field moves on.
     */
    protected ImmutableSet<LinkTarget> links = ImmutableSet.of();
    /**
     * Null until the first GraphState; handleGraphState uses that null to choose between syncing
     * and spawning an update child.
     */
    private GraphState currentState;
    /**
     * Rebuilt from currentState on every GraphState; getTargetValue reads link values from it.
     */
    private TraversableGraph currentTGraph;

    /**
     * Pending publish requests, keyed by the change-set timestamp current when each was sent. A
     * second publish at the same timestamp is kept beside the first. Any PUBLISH receipt empties
     * the map.
     */
    private ListMultimap<Long, ThriftPublishLinks> publishEvents = ArrayListMultimap.create();

    /**
     * Receipt error codes that make handleReceipt tell linkGateway to restart instead of acking.
     */
    private static List<ErrorCode> restartOn = Stream.of(ErrorCode.INVALID_JWT_TOKEN).collect(Collectors.toList());
    /**
     * Receipt error codes that make handleReceipt send a fresh Sync to linkGateway instead of
     * acking.
     */
    private static List<ErrorCode> syncOn = Stream.of(ErrorCode.INVALID_TX_ID, ErrorCode.OUT_OF_ORDER).collect(Collectors.toList());

    public Linker(AccountContext context) {
        super(context);
        this.currentState = null;
    }

    @Override
    public void preStart() throws Exception {
        // Registers for graph change notifications; the GraphState messages that follow drive
        // handleGraphState.
        tellPath("graphProvider", new ChangeNotificationRequest(null));

        // Scope string passed to Messages.subscriptionTopic; the Decoder later matches incoming
        // subjects against the resulting topic.
        String scope = account.name + ".*.graph";
        // Notification::new gives the Decoder a fresh body to read into for each message, and
        // ClientGateway.options make the Decoder build its own protocol factory instead of using
        // its default one.
        Messages.SubscribeWithDecoding sub = new Messages.SubscribeWithDecoding(Messages.subscriptionTopic(scope, "LinkingNotification", "Notification"), Notification::new, ClientGateway.options);
        tellPath("messagingGateway", sub);

        super.preStart();
    }

    @Override
    protected boolean handle(Object message) {
        // Each branch returns its handler's result; any other message type gives false.
        if (message instanceof ThriftPublishLinks) {
            return handlePublishNotification((ThriftPublishLinks)message);
        } else if (message instanceof Messages.DecodedSubscriptionMessage) {
            return handleLinkNotification((Messages.DecodedSubscriptionMessage)message);
        } else if (message instanceof GraphState) {
            return handleGraphState((GraphState)message);
        } else if (message instanceof LinkAction) {
            return handleLinkInfo((LinkAction)message);
        } else if (message instanceof PublishFailure) {
            return handlePublishFailure((PublishFailure)message);
        }
        return false;
    }

    private boolean handleLinkInfo(LinkAction linkInfo) {

        // Each raw target is wrapped in a LinkTarget, the element type the links set holds.
        Collection<LinkTarget> targets = linkInfo.targets.stream().map(LinkTarget::new).collect(Collectors.toList());

        switch (linkInfo.operation) {
            case ADDITION:
                logger.info(String.format("handleLinkInfo: Addition of %s links.", targets.size()));
                addLinks(targets);
                break;
            case REMOVAL:
                logger.info(String.format("handleLinkInfo: Removal of %s links.", targets.size()));
                removeLinks(targets);
                break;
            // SET discards every held target, so a SET with an empty list leaves links empty.
            case SET:
                logger.info(String.format("handleLinkInfo: Clearing %s and Setting of %s links.", links.size(), targets.size()));
                links = ImmutableSet.copyOf(targets);
                break;
            // Unknown operations leave links unchanged and report the message as not handled.
            default:
                return false;
        }

        return true;
    }

    /**
     * Records the request only after publish has sent the RPC, keyed by the same timestamp the RPC
     * carried, so a later PublishFailure for that revision finds it.
     */
    private boolean handlePublishNotification(ThriftPublishLinks message) {
        try {
            publish(message);
            this.publishEvents.put(currentState.latestChangeSet().timeStamp, message);
            return true;
        } catch (Exception e) {
            // A failed send, including a publish before any GraphState while currentState is still
            // null, is reported straight back to the requester and never enters publishEvents.
            message.fail(false,  ThriftErrorCodes.HANDLER_ERROR.ordinal(), e.getMessage(), self());
            message.requester.tell(message, self());
            this.logger.error(e, "Failed to publish to linking");
            return false;
        }
    }

    private void publish(ThriftPublishLinks publish) throws Exception {
        // Passes self() so linkGateway can answer this actor directly; the timestamp is the same
        // one handlePublishNotification uses as its key.
        LinkRPC rpc = new LinkRPC.Publish(
                publish.context.userResourceId,
                publish.context.membershipResourceId,
                publish.context.accountResourceId,
                this.currentState.latestChangeSet().timeStamp,
                self()
        );

        tellPath("linkGateway", rpc);
    }

    private boolean handleGraphState(GraphState newState) {
        // The first state is only stored and a Sync is requested; no update child is spawned since
        // there is no earlier state to compare with.
        if (this.currentState == null) {
            this.currentState = newState;
            LinkRPC rpc = new LinkRPC.Sync("0", "0", account.name, getSelf());
            tellPath("linkGateway", rpc);
        } else {
            // Only change sets with an operation spawn a LinkUpdateExtra; it receives the state
            // before and after plus the current immutable target set, so reassigning currentState
            // afterwards does not affect it.
            if  (newState.latestChangeSet().op != null) {
                getContext().actorOf(
                        Props.create(LinkUpdateExtra.class, currentState, newState, links)
                );
            }
            this.currentState = newState;
       }

        // Runs on both branches, so the traversal graph always matches currentState.
        this.currentTGraph = new TraversableGraph(this.currentState.graph());
        return true;
    }

    /**
     * Exactly one body kind is dispatched, checked as creation, then receipt, then break; a body
     * with none of these returns false.
     */
    private boolean handleLinkNotification(Messages.DecodedSubscriptionMessage message) {
        Notification notification = (Notification)message.payload;
        if (notification.getBody().isSetCreationBody()) {
            return handleLinkCreate(notification, message.fContext);
        } else if (notification.getBody().isSetReceiptBody()) {
            return handleReceipt(notification, message.fContext);
        } else if (notification.getBody().isSetBreakBody()) {
            return handleLinkBreak(notification);
        }
        return false;
    }

    /**
     * Rewrites each link's target to the vertexId parsed by LinkTarget. Only the list is new; the
     * Link objects are the caller's own, so the original list sees the rewritten targets too.
     */
    public List<Link> filterTargets(List<Link> original) {
        List<Link> filtered = new ArrayList<>(original);

        Iterator<Link> it = filtered.iterator();
        while(it.hasNext()) {
            Link link = it.next();
            LinkTarget lt = new LinkTarget(link.getTarget());
            link.setTarget(lt.vertexId);
        }

        return filtered;
    }

    private boolean handleLinkCreate(Notification createNotification, FContext fcon) {
        // A notification whose account header names another account is logged and dropped before
        // any RPC or state change.
        if (!checkAccount(createNotification.getTxID(), fcon)) {
            return false;
        }

        try {
            // countTotal adds the new count to the held count and only feeds the log line.
            int countNewLinks = createNotification.getBody().getCreationBody().getLinkSet().size();
            int countTotal = countNewLinks + this.links.size();

            logger.info(String.format("createNotification adding %s links, bringing us up to %s total links.", countNewLinks, countTotal));

            // Maps each link target to its current value in currentTGraph; Collectors.toMap throws
            // on a repeated target, which the catch below logs before returning false.
            Map<String, String> values = createNotification
                .getBody()
                .getCreationBody()
                .getLinkSet()
                .stream()
                .collect(
                        Collectors.toMap(
                                // Key mapper
                                l -> l.target,
                                // Value mapper
                                this::getTargetValue
                        )
                );

            // The Create RPC goes out before the targets are recorded; if building it throws,
            // links is left unchanged.
            LinkRPC rpc = new LinkRPC.Create(
                    fcon.getRequestHeader("user"),
                    fcon.getRequestHeader("membership"),
                    fcon.getRequestHeader("account"),
                    createNotification.txID,
                    this.currentState.latestChangeSet().timeStamp,
                    values
            );
            sendRPC(rpc);

            LinkBody creationBody = createNotification.getBody().getCreationBody();
            List<LinkTarget> targets = creationBody.getLinkSet().stream()
                    .map(Link::getTarget)
                    .map(LinkTarget::new)
                    .collect(Collectors.toList());
            addLinks(targets);

            // Must follow the target mapping above: filterTargets rewrites the same Link objects,
            // so running it first would store vertex ids instead of raw targets.
            List<Link> original = createNotification.getBody().getCreationBody().getLinkSet();
            creationBody.setLinkSet(this.filterTargets(original));
            // graphProvider receives the notification with its targets reduced to vertex ids.
            tellPath("graphProvider", createNotification);
            return true;
        } catch (Exception e) {
            this.logger.error(e, String.format("Failed to create links for notification %d", createNotification.getTxID()));
            return false;
        }
    }

    /**
     * An unknown revision is not handled. The requests of a known one are failed, which answers
     * their requesters, and leave the map.
     */
    private boolean handlePublishFailure(PublishFailure failure) {
        if (this.publishEvents.containsKey(failure.revision)) {
            for (ThriftPublishLinks request : this.publishEvents.removeAll(failure.revision))
                request.fail(false,  ThriftErrorCodes.UNAVAILABLE.ordinal(), failure.failure.getMessage(), self());
            return true;
        }
        return false;
    }

    /**
     * Looks the target up in the current traversal graph; a missing value becomes an empty string,
     * so every target still gets an entry in the Create values map.
     */
    private String getTargetValue(Link link) {
        LinkTarget t = new LinkTarget(link.target);
        Value linkValue = LinkingUtil.getLinkValue(t, this.currentTGraph);

        if (linkValue.isSetMissing()) {
            logger.info(String.format("Value isSetMissing=true, setting empty string value for %s", link.target));
            return "";
        } else {
            return ThriftTypeConversions.stringValue(linkValue);
        }
    }

    /**
     * Compares the request's account header with this actor's account name, so creations and
     * receipts for other accounts are neither acked nor forwarded.
     */
    private boolean checkAccount(Long txid, FContext context) {
        String contextAcc = context.getRequestHeader("account");
        boolean match = contextAcc.equals(this.account.name);
        if (!match) {
            logError(String.format("Request %s for account %s in wrong account: %s", txid, contextAcc, this.account.name), null);
        }
        return match;
    }

    private boolean handleReceipt(Notification notification, FContext context) {
        if (!checkAccount(notification.getTxID(), context)) {
            return false;
        }

        ReceiptBody body = notification.getBody().getReceiptBody();

        // Pending publishes are failed only when the error receipt is a PUBLISH; other receipt
        // types leave them waiting.
        if (body.isSetErr()) {
            logger.error("Linking ReceiptBody has an error set: %s:%s", body.getErr().getCode(), body.getErr().getMessage());

            if (body.event == ReceiptType.PUBLISH) {
                // Every pending request fails at once, whatever timestamp it was recorded under,
                // and each requester is told directly.
                this.publishEvents.values().forEach((pe) -> {
                    pe.fail(
                            false,
                            ThriftErrorCodes.UNAVAILABLE.ordinal(),
                            body.getErr().getCode().toString(),
                            self()
                    );
                    pe.requester.tell(pe, self());
                });
                this.publishEvents.clear();
            }

            // Restart and sync codes return before the ack, so such a receipt is never acked or
            // passed to graphProvider. An error with any other code falls through and is acked
            // like a success; for a PUBLISH the map is already empty by then, so no request is
            // marked completed.
            if (restartOn.contains(body.getErr().getCode())) {
                logger.info("Telling the Linking ClientGateway to restart!");
                getContext().actorSelection(Paths.topLevelPath("linkGateway")).tell(Messages.Cmd.RESTART, self());
                return true;
            }

            if (syncOn.contains(body.getErr().getCode())) {
                logger.info("Telling the Linking ClientGateway to sync!");
                LinkRPC rpc = new LinkRPC.Sync("0", "0", account.name, getSelf());
                tellPath("linkGateway", rpc);
                return true;
            }
        }

        ReceiptType type = body.event;
        switch (type) {
            // PUBLISH has no break of its own: after marking every pending request completed and
            // replying, it joins the other known types in acking. Example: publishes recorded
            // under timestamps 5 and 7 both complete on a single receipt.
            case PUBLISH:
                this.publishEvents.values().forEach((pe) -> {
                    pe.completed = true;
                    pe.requester.tell(pe, self());
                });
                this.publishEvents.clear();
            case UPDATE:
            case CREATION:
            case REMOVAL:
                break;
            // Unknown receipt types are neither acked nor forwarded.
            default:
                return false;
        }
        logger.info(String.format("handleReceipt: Acking txid=%s of type=%s", notification.getTxID(), type.name()));
        // The ack carries the notification's scope and txID together with the latest local
        // change-set timestamp.
        LinkRPC rpc = new LinkRPC.Ack(
            context.getRequestHeader("user"),
            context.getRequestHeader("membership"),
            context.getRequestHeader("account"),
            notification.getScope(),
            notification.getTxID(),
            this.currentState.latestChangeSet().timeStamp
        );

        sendRPC(rpc);
        // graphProvider sees every receipt that was acked, whether or not it carried an error.
        tellPath("graphProvider", notification);
        return true;
    }

    private void sendRPC(LinkRPC rpc) {
        // Looks linkGateway up by its top-level path on every call, so no actor reference is held
        // between sends.
        getContext().actorSelection(Paths.topLevelPath("linkGateway")).tell(rpc, self());
    }

    /**
     * Unlike creation, a break is not checked against the account header and sends no RPC; it only
     * drops the targets and forwards the notification.
     */
    private boolean handleLinkBreak(Notification linkBreakNotification) {
        List<Link> linkSet = linkBreakNotification.getBody().getBreakBody().linkSet;

        List<LinkTarget> linkTargetList = linkSet.stream()
                .map(l -> new LinkTarget(l.target))
                .collect(Collectors.toList());

        // Must run before filterTargets, which rewrites the same Link objects' targets to vertex
        // ids.
        this.removeLinks(linkTargetList);

        linkBreakNotification.getBody().getBreakBody().setLinkSet(this.filterTargets(linkSet));

        tellPath("graphProvider", linkBreakNotification);

        return true;
    }

    /**
     * Builds a new set with held targets first, then new ones, duplicates kept once; ImmutableSet
     * keeps that insertion order.
     */
    private void addLinks(Collection<LinkTarget> targets) {
        ImmutableSet.Builder<LinkTarget> builder = ImmutableSet.builder();
        builder.addAll(this.links).addAll(targets);
        this.links = builder.build();
    }

    /**
     * Keeps every held target not in the given collection, using that collection's contains, and
     * replaces the field with the result.
     */
    private void removeLinks(Collection<LinkTarget> targets) {
        ImmutableSet.Builder<LinkTarget> builder = ImmutableSet.builder();
        builder.addAll(links.stream().filter(t -> !targets.contains(t)).iterator());
        this.links = builder.build();
    }
}
