/*
 * Compares link values between two graph states and reports the differences once. On start the
 * actor sends itself PULSE. Handling it evaluates each link target in the old and new graphs,
 * collects changed values as updates (target to string) and missing, deleted or failing lookups as
 * deletes. Update and Remove RPCs then go to the top-level linkGateway, carrying ids from the new
 * state's latest change set, and the actor stops. Removals are also reported to the parent.
 */
package com.calbetia.graph.actors.linking;

import akka.actor.UntypedActor;

import com.calbetia.graph.LinkingUtil;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.actors.Paths;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.GraphState;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.link.LinkAction;
import com.calbetia.graph.messages.link.LinkRPC;
import com.calbetia.graph.messages.link.LinkTarget;
import com.calbetia.graph.thrift.Value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LinkUpdateExtra extends UntypedActor {

    private final TraversableGraph oldGraph, newGraph;
    private final GraphState newState;
    private final Set<LinkTarget> links;
    private Map<String, String> linkUpdates;
    private Set<String> linkDeletes;

    public LinkUpdateExtra(GraphState oldState, GraphState newState, Set<LinkTarget> links) {
        this.newState = newState;
        this.links = links;
        this.newGraph = new TraversableGraph(newState.graph());
        this.oldGraph = new TraversableGraph(oldState.graph());

        this.linkUpdates = new HashMap<>();
        this.linkDeletes = new HashSet<>();
    }

    @Override
    public void preStart() {
        // The comparison runs as the first message rather than during start-up.
        getSelf().tell(MessageEnum.PULSE, self());
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if (o == MessageEnum.PULSE) {
            handleUpdate();
            // The actor stops after this single pass.
            getContext().stop(self());
        } else {
            unhandled(o);
        }
    }

    private void handleUpdate() throws Exception{
        links.forEach(this::handleLinkUpdate);
        if (this.linkUpdates.size() > 0) {
            // Empty collections send no RPC, so an update with no changes produces no traffic at
            // all.
            issueUpdates(this.linkUpdates);
        }
        if (this.linkDeletes.size() > 0) {
            issueDeletes(this.linkDeletes);
        }
    }

    private String getMembershipResourceId (ChangeSet latestChange) {
        return latestChange.membershipResourceId;
    }


    private void issueUpdates(Map<String, String> values) throws  Exception {
        LinkRPC rpc = new LinkRPC.Update(
            newState.latestChangeSet().userResourceId,
            getMembershipResourceId(newState.latestChangeSet()),
            newState.latestChangeSet().accountResourceId,
            newState.latestChangeSet().timeStamp,
            values
        );
        getContext().actorSelection(Paths.topLevelPath("linkGateway")).tell(rpc, self());
    }

    private void issueDeletes(Set<String> targets) throws Exception {
        LinkRPC rpc = new LinkRPC.Remove(
            newState.latestChangeSet().userResourceId,
            getMembershipResourceId(newState.latestChangeSet()),
            newState.latestChangeSet().accountResourceId,
            newState.latestChangeSet().timeStamp,
            targets
        );

        getContext().actorSelection(Paths.topLevelPath("linkGateway")).tell(rpc, self());
        // The parent hears about removals only, with the same target set sent to the gateway.
        context().parent().tell(new LinkAction(targets, LinkAction.Operation.REMOVAL), self());
    }

    private void handleLinkUpdate(LinkTarget link) {
        try {
            Value old = LinkingUtil.getLinkValue(link, this.oldGraph);
            Value newVal  = LinkingUtil.getLinkValue(link, this.newGraph);
            // && binds tighter than ||, so this is (property non-empty and missing) or deleted.
            // With property "" a deleted value is added, but a missing one is not.
            if (link.property.length() > 0 && newVal.isSetMissing() || newVal.isSetDeleted()) {
                linkDeletes.add(link.target);
            }
            // A target whose value changed to deleted lands in both the deletes and the updates.
            if (!old.equals(newVal)) {
                linkUpdates.put(link.target, ThriftTypeConversions.stringValue(newVal));
            }
        } catch (Exception e) {
            // Any exception during lookup or comparison marks the target for deletion.
            linkDeletes.add(link.target);
        }
    }
}
