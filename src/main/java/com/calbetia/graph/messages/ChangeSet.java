/*
 * Immutable batch of DataChanges plus the metadata that travels with them: timestamp, correlation
 * ID, member and account IDs, the graph version it applies to and, optionally, the ThriftOp that
 * produced it. Every with and from method returns a new ChangeSet that keeps the fields it does
 * not replace. normalize collapses a raw change list into its net effect, sort orders changes by
 * DataChange.sortRank, and sendOpResult reports success or failure back to the op's requester. The
 * op field is transient, so a set that was serialized and read back has no op and cannot report.
 */
package com.calbetia.graph.messages;

import akka.actor.ActorRef;

import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.thrift.Structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ChangeSet implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * changes is wrapped, not copied: later edits to the passed list show through this read-only
     * view. userResourceId falls back to "default" when the op, its context or its userResourceId
     * is missing; account and uid double as the account and membership resource IDs.
     */
    public ChangeSet(List<DataChange> changes, Long timeStamp, String correlationId, String uid,
        String account, ThriftOp op, String graphVersion)
    {
        this.changes = Collections.unmodifiableList(changes);
        this.timeStamp = timeStamp;
        this.correlationId = correlationId;
        this.uid = uid;
        this.account = account;
        this.op = op;
        this.graphVersion = graphVersion;

        if (op != null && op.context != null && op.context.userResourceId != null)
            this.userResourceId = op.context.userResourceId;
        else
            this.userResourceId = "default";

        this.accountResourceId = account;
        this.membershipResourceId = uid;
    }

    /**
     * Builds a set with the current time, a fresh random correlation ID, no member, account or op,
     * and the zero version.
     */
    public ChangeSet(List<DataChange> changes)
    {
        this(changes, new Date().getTime(), UUID.randomUUID().toString(), null, null, null,
            Version.zero());
    }

    public ChangeSet(List<DataChange> changes, UUID correlationId)
    {
        this(changes, new Date().getTime(), correlationId.toString(), null, null, null,
            Version.zero());
    }

    public static ChangeSet singleChange(DataChange dc)
    {
        return new ChangeSet(Collections.singletonList(dc));
    }

    /**
     * Unlike the other short constructors, uid is "0" and graphVersion is null, so
     * withNotificationFields can fill in the version later.
     */
    public ChangeSet(List<DataChange> changes, String account)
    {
        this(changes, new Date().getTime(), UUID.randomUUID().toString(), "0",
                account, null, null);
    }
    
    public ChangeSet withChanges(List<DataChange> changed)
    {
        return new ChangeSet(changed, timeStamp, correlationId, uid, account, op,
            graphVersion);
    }

    /**
     * The merged list is re-sorted by sortRank; List.sort is stable, so changes of equal rank keep
     * their order, existing ones before added ones.
     */
    public ChangeSet withAdditionalChanges(List<DataChange> changed)
    {
        List<DataChange> all = new ArrayList<>();
        all.addAll(changes);
        all.addAll(changed);
        sort(all);

        return new ChangeSet(all, timeStamp, correlationId, uid, account, op,
            graphVersion);
    }

    public ChangeSet filtered(Function<DataChange, Boolean> f)
    {
        return withChanges(changes.stream().filter(f::apply).
            collect(Collectors.toList()));
    }

    /**
     * Does nothing when op is null, as for sets built without an op or restored from serialized
     * form. Otherwise marks the op completed, then either fails it with DATABASE_ERROR's ordinal
     * and the error message, or attaches this set as its edits and sends the op back to its
     * requester.
     */
    public void sendOpResult(Exception error, ActorRef sender)
    {
        if (op == null)
            return;
        
        op.completed = true;
        if (error != null)
            op.fail(false, ThriftErrorCodes.DATABASE_ERROR.ordinal(),
                error.getMessage(), sender);
        else
        {
            op.edits = this;
            op.requester.tell(op, sender);
        }
    }

    public boolean isEmpty()
    {
        return changes.isEmpty();
    }

    /**
     * Takes correlation ID, user and account from the op and the version from the caller; changes
     * and timestamp are kept.
     */
    public ChangeSet fromOp(ThriftOp op, String version)
    {
        return new ChangeSet(changes, timeStamp, op.context.correlationId, op.user(),
            op.account(), op, version);
    }

    public String createdVersion()
    {
        return Version.next(graphVersion, correlationId, timeStamp);
    }

    /**
     * Orders by ascending sortRank: structure sets, then deletes, vertex creates, property sets
     * and edge creates, so in a sorted list every vertex create precedes all property sets and
     * edge creates.
     */
    public static class ChangeSorter implements Comparator<DataChange>
    {
        @Override
        public int compare(DataChange o1, DataChange o2)
        {
            return o1.sortRank().compareTo(o2.sortRank());
        }
    }

    public static void sort(List<DataChange> dcs)
    {
        dcs.sort(new ChangeSorter());
    }

    public List<String> created()
    {
        return changes.stream().
            filter(dc -> dc.type.equals(DataChange.DataChangeType.VERTEX_CREATE) &&
                           ((Map)dc.value).containsKey("@type")).
            map(dc -> dc.vertexId).collect(Collectors.toList());
    }

    /**
     * Builds a graph from the vertex creates only; property sets, deletes and edges are left out.
     */
    public WGraph newVertices()
    {
        return WGraph.fromChangeList(changes.stream().
            filter(dc -> dc.type.equals(DataChange.DataChangeType.VERTEX_CREATE)).
            collect(Collectors.toList()));
    }

    /**
     * Single forward pass; ignore collects later changes already absorbed or cancelled by an
     * earlier one, and because it is a set, equal changes are matched by value. Structure sets end
     * up merged into one at the front, vertex changes keep their relative order, and surviving
     * edge changes are appended last in HashMap iteration order, which is unspecified.
     */
    public ChangeSet normalize()
    {
        // merge property sets into vertex creates and remove no-ops
        // drop vertices/edges that are created and subsequently deleted
        List<DataChange> nChanges = new ArrayList<>();
        Map<ElementID, DataChange> edges = new HashMap<>();
        List<Structure> structures = new ArrayList<>();
        Set<DataChange> ignore = new HashSet<>();

        for (int i = 0; i < changes.size(); i++)
        {
            DataChange dc = changes.get(i);
            if (!ignore.contains(dc))
            {
                switch (dc.type)
                {
                    case STRUCTURE_SET:
                    {
                        structures.add(dc.structure());
                        break;
                    }
                    case VERTEX_CREATE:
                    {
                        // Later non-edge changes on the same vertex: property sets, or a later
                        // create or delete.
                        List<DataChange> moreChanges =
                            changes.subList(i+1, changes.size()).stream().
                            filter(adc -> adc.vertexId.equals(dc.vertexId) &&
                                         (!adc.isEdgeChange())).
                            collect(Collectors.toList());

                        // The first later change that is not a property set decides the case.
                        Optional<DataChange> cod =
                            moreChanges.stream().
                              filter(adc -> adc.type != DataChange.DataChangeType.PROPERTY_SET).
                              findFirst();

                        // A later delete or re-create supersedes this create, so it is not
                        // emitted; a delete is also marked ignored, so create-then-delete of v1
                        // emits neither the create nor the delete.
                        if (cod.isPresent())
                        {
                            if (cod.get().type == DataChange.DataChangeType.VERTEX_DELETE)
                                ignore.add(cod.get());
                            break;
                        }

                        if (moreChanges.isEmpty())
                            nChanges.add(dc);
                        else
                        {
                            // Only property sets follow: fold them into the create in order, so
                            // later values win. Example: create v1 {a:1}, set a=2, set b=3 becomes
                            // create v1 {a:2, b:3}.
                            ignore.addAll(moreChanges);
                            Map<String, Object> props = new HashMap<>();
                            props.putAll(dc.valueMap());

                            moreChanges.forEach(adc -> props.put(adc.propertyName, adc.value));
                            nChanges.add(DataChange.vertexCreate(dc.vertexId, props));
                        }
                        break;
                    }
                    case VERTEX_DELETE:
                    {
                        // Every later change on the deleted vertex, and any later edge pointing to
                        // it, is dropped.
                        changes.subList(i+1, changes.size()).stream().filter(adc ->
                            adc.vertexId.equals(dc.vertexId) || dc.vertexId.equals(adc.edgeTargetID)).
                                forEach(ignore::add);
                        nChanges.add(dc);
                        break;
                    }
                    // Property sets not absorbed into a create are kept as they are.
                    case PROPERTY_SET:
                        nChanges.add(dc);
                        break;
                    case EDGE_CREATE:
                    case EDGE_DELETE:
                    {
                        // Edges are keyed by ElementID: an opposite change to the same edge
                        // cancels the stored one, a repeat of the same type is dropped. Example:
                        // create e then delete e leaves nothing; create, delete, create leaves one
                        // create.
                        if (edges.containsKey(dc.id()))
                        {
                            if (edges.get(dc.id()).type != dc.type)
                                edges.remove(dc.id());
                        }
                        else
                            edges.put(dc.id(), dc);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        if (!structures.isEmpty())
        {
            // Starts from an empty structure, merges each collected set in order, then merges in
            // StructureFunctions.base(); the single result goes to index 0.
            Structure newS = new Structure(new HashMap<>());
            for (Structure s : structures)
                newS = StructureFunctions.merge(newS, s);

            newS = StructureFunctions.merge(newS, StructureFunctions.base());
            nChanges.add(0, DataChange.structureSet(newS));
        }

        edges.values().forEach(nChanges::add);

        return withChanges(nChanges);
    }
    
    /**
     * Returns this when all four fields are set; otherwise fills only the missing ones with a
     * fresh random correlation ID, uid "0", the given account and the given version.
     */
    public ChangeSet withNotificationFields(String acct, String version)
    {
        if (account != null && uid != null && graphVersion != null && correlationId != null)
            return this;

        return new ChangeSet(changes, timeStamp,
            (correlationId == null) ? UUID.randomUUID().toString() : correlationId,
            (uid == null) ? "0" : uid,
            (account == null) ? acct : account,
            op, (graphVersion == null) ? version : graphVersion);
    }

    public final List<DataChange> changes;
    public final Long timeStamp;
    public final String correlationId;
    public final String uid;
    public final String account;
    /**
     * Transient, so it is not serialized and reads back as null.
     */
    public final transient ThriftOp op;
    public final String graphVersion;

    public final String accountResourceId;
    public final String membershipResourceId;
    public final String userResourceId;
}
