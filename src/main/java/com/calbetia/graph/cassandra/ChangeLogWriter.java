package com.calbetia.graph.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.utils.UUIDs;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphStorage;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.calbetia.graph.cassandra.Schema.boundDates;
import static com.calbetia.graph.cassandra.Schema.changeSetTable;
import static com.calbetia.graph.cassandra.Schema.dataChangeTable;
import static com.calbetia.graph.cassandra.Schema.endOfTime;
import static com.calbetia.graph.cassandra.Schema.keyValueTable;
import static com.calbetia.graph.cassandra.Schema.resultStream;
import static com.calbetia.graph.cassandra.Schema.startofTime;
import static com.calbetia.graph.cassandra.Schema.streamOf;

/**
 * GraphStorage for a single account, `name`. Every statement binds `name` as the partition key.
 * Each data change is one row in the changes table, where validuntil is endOfTime while the change
 * is current.
 */
public class ChangeLogWriter implements GraphStorage {

    private final String name;
    private final Session session;
    private final PreparedStatements statements;

    ChangeLogWriter(String name, Session session, PreparedStatements statements) {
        this.name = name;
        this.session = session;
        this.statements = statements;
    }

    /**
     * Get the latest version identifier
     * @return graph version identifier
     */
    @Override
    public String version() {
        // lastChangeSet orders by inserttime DESC, so the first row is the newest change set; an
        // account with no change sets reports Version.zero().
        ResultSet r = session.execute(statements.lastChangeSet.bind(name));
        if (r.isExhausted()) return Version.zero();
        Row row = r.iterator().next();
        // The request time is passed as epoch milliseconds.
        return Version.next(
            row.getString("baseversion"),
            row.getString("correlation"),
            row.getTimestamp("requesttime").getTime()
        );
    }

    /**
     * Clear a graph storage account of all data. Use with caution.
     */
    @Override
    public void clear() throws Exception {
        ActorSystemContainer.logWarning(name, "deleting all data. I hope the admin knows what he/she is doing");
        String dBatch =
                "BEGIN BATCH DELETE FROM " + keyValueTable + " WHERE account = ?;" +
                "DELETE FROM " + dataChangeTable + " WHERE account = ?;" +
                "DELETE FROM " + changeSetTable + " WHERE account = ?;" +
                "APPLY BATCH;";
        // The three deletes are applied as one batch, each bound to this account only, so other
        // accounts' partitions are untouched.
        session.execute(dBatch, name, name, name);
        Thread.sleep(2000L);
        ActorSystemContainer.logWarning(name, "deletion complete. The graph is dead. Long live the graph");
    }

    /**
     * Commit a set of changes to the graph
     * @param changes changeset in binary format
     * @return identifier for the version committed by this change set
     * @throws Exception if the changeset belongs to another account
     */
    @Override
    public String commit(ChangeSet changes) throws Exception {
        // A change set for another account is rejected before any row is written.
        if (!changes.account.equals(name)) throw new IllegalAccessException("Change write request with the wrong account resource ID");

        List<Statement> tx = new ArrayList<>();
        // The change-set row is queued first, so its now() inserttime precedes the time of its own
        // data changes; finalize depends on that ordering.
        tx.add(statements.addChangeSet.bind(
                name,
                changes.correlationId,
                changes.membershipResourceId,
                new Date(changes.timeStamp),
                changes.graphVersion
        ));

        for (DataChange dc: changes.changes){
            tx.add(statements.addDataChange.bind(encodeChange(dc, changes.correlationId)));
            // Each property of a created vertex becomes its own property-set row under the same
            // correlation id, so it is found and invalidated like any later property change.
            if (dc.type == DataChange.DataChangeType.VERTEX_CREATE){ // write out any properties on the object as well
                for(Map.Entry<String, Object> prop: dc.valueMap().entrySet()){
                    if (prop.getKey().equals("@type")) continue; // ignore the added @type property
                    tx.add(statements.addDataChange.bind(encodeChange(DataChange.propertySet(dc.vertexId, prop.getKey(), prop.getValue()), changes.correlationId)));
                }
            }
        }

        // Statements run one at a time in list order, not as a batch; if one throws, the rows
        // already written stay.
        tx.forEach(session::execute);
        return changes.createdVersion();
    }

    /**
     * Order must match the bind markers of addDataChange after now(). The change type is stored as
     * its enum ordinal, so reordering DataChangeType changes the meaning of stored rows. Deletes
     * get startofTime, so they never match queries on validuntil = endOfTime.
     */
    Object[] encodeChange(DataChange dc, String cid) throws Exception {
        Object[] enc =new Object[8];
        enc[0] = name;
        enc[1] = cid;
        enc[2] = dc.type.ordinal();
        enc[3] = dc.vertexId;
        enc[4] = dc.fieldName();
        enc[5] = dc.target();
        enc[6] = dc.isDelete() ? startofTime: endOfTime;
        enc[7] = ByteBuffer.wrap(dc.blob());
        return enc;
    }

    /**
     * A non-empty targetvertex means an edge, else a non-empty element means a property, else the
     * row is a vertex change. Unused columns must hold empty strings; a null makes this throw.
     */
    boolean touchesElement(Set<ElementID> elements, Row r) {
        String vertex = r.getString("vertex");
        String element = r.getString("element");
        String target = r.getString("targetvertex");
        if (target.length() > 0) return elements.contains(ElementID.edge(vertex, element, target));
        if (element.length() > 0) return elements.contains(ElementID.property(vertex, element));
        return elements.contains(ElementID.vertex(vertex));
    }

    /**
     * Finalize the commit of a changeset. This marks a committed set of edits as valid, which are no longer in a pending state.
     * At the time that the changeset is applied a finalization interval should be established that will allow changelogs
     * that are not finalized to be valid only for the duration of this interval. If a commit is not finalized, then changes
     * in this changeset are treated as if they are valid until some point in the future
     * @param cs changeset
     * @throws Exception if the changeset has not been applied
     */
    @Override
    public void finalize(ChangeSet cs) throws Exception {
        /**
         When this function is called by a single actor that owns a particular graph then we can proceed to a simple
         invalidation of any changes that touched elements in this ChangeSet. The changes that we're going to invalidate
         are those prior to this one in time and have validity into the future
          */
        ResultSet rs = session.execute(statements.changeSetByID.bind(name, cs.correlationId));
        // The change set must have been committed, since its inserttime is needed below.
        if (rs.isExhausted()) throw new Exception("can't finalize a changeset that isn't applied");
        Row lcs = rs.iterator().next();

        // Serves both as the upper bound for earlier changes and, converted to milliseconds, as
        // their new validuntil.
        UUID insert = lcs.getUUID("inserttime");
        Set<ElementID> touched = cs.changes.stream().map(DataChange::element).collect(Collectors.toSet());

        if (touched.isEmpty()) return;
        // A touched vertex matches every row whose vertex column is that id, including its
        // properties and outgoing edges. An edge that only targets it matches only if the edge
        // itself is touched.
        Set<String> vertices = touched.stream().filter(ElementID::isVertex).map(eid -> eid.vertexID).collect(Collectors.toSet());

        // Selects rows older than insert that are still open. This change set's own rows were
        // written after its change-set row, so they are not selected.
        Stream<Row> latest = resultStream(session, statements.latestChangesBefore, name, insert, endOfTime);
        Set<UUID> toInvalidate = latest
                .filter(r -> vertices.contains(r.getString("vertex")) || touchesElement(touched, r))
                .map(r -> r.getUUID("time"))
                .collect(Collectors.toSet());
        // invalidate upserts only validuntil on (account, time), leaving the other columns of the
        // row as they were.
        toInvalidate.forEach(uuid1 -> session.execute(statements.invalidate.bind(name, uuid1, new Date(UUIDs.unixTimestamp(insert)))));
    }

    /**
     * Revert the effects of a change set. Effectively performing a UNDO( change )
     * @param cs changeset to revert
     */
    @Override
    public void revert(ChangeSet cs) {
        String correlationId = cs.correlationId;
        ResultSet rs = session.execute(statements.changeSetByID.bind(name, correlationId));
        // Correlation is not a key, so every change-set row carrying it is deleted, then every
        // data row carrying it.
        rs.iterator().forEachRemaining(r -> session.execute(statements.deleteChangeSet.bind(name, r.getUUID("inserttime"))));
        rs = session.execute(statements.changesInSet.bind(name, correlationId));
        rs.iterator().forEachRemaining(r -> session.execute(statements.deleteChange.bind(name, r.getUUID("time"))));
    }

    /**
     * Stream of changes to a specific element in the graph, either a vertex, an element, or an edge
     * @param vertexId identifies the vertex that is affected
     * @param changeType other changes to this vertex we're dealing with
     * @param field if this is a property modification the property name
     * @param targetVertex if this is an edge operation, the target vertex identifier
     * @param before validity date to match, clamped to the schema's time bounds
     * @return stream of UUIDs that indicate prior changes
     */
    Stream<UUID> validChangesTo(String vertexId,
                       DataChange.DataChangeType changeType,
                       String field,
                       String targetVertex,
                       Date before) {
        // A date outside the stored range is clamped to endOfTime or startofTime.
        before = boundDates(before);
        ResultSet r = session.execute(statements.changesToElement.bind(name, vertexId, changeType.ordinal(), field, targetVertex, before));
        // Column 0 is time, the first selected column.
        return streamOf(r).map(row -> row.getUUID(0));
    }

    /**
     * Close a graph storage instance
     */
    @Override
    public void close() {
        // nothing to do here
    }
}
