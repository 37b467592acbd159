/*
 * Reconstructs an account's graph and its change history as of a point in time from the Cassandra
 * change log. The constructor takes the change set that lastChangeSetBefore returns for the
 * requested time, which fixes date, version and membership. It also takes the next change set
 * after that time as bound, the upper end of the window. An account with no such change set is
 * marked empty at version zero. wgraph, changesSince and changesToVertex then query rows below
 * bound, turn each row into a DataChange with readChange, and group rows by correlation ID into
 * change sets.
 */
package com.calbetia.graph.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.utils.UUIDs;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphReader;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeEvent;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.thrift.Value;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ChangeLogReader implements GraphReader {
    final String name;
    final Session session;
    final PreparedStatements statements;
    final String version;
    final String correlation;
    final String baseversion;
    final Date date;
    /**
     * Upper time limit of the rows this reader sees: the insert time of the next change set after
     * the requested date. It is endOfTime when reading the latest state or when no later change
     * set exists.
     */
    final Date bound;
    /**
     * Set when no change set exists before the requested date; wgraph then returns an empty graph
     * without querying.
     */
    final boolean empty;
    final String membership;

    ChangeLogReader(String name, Date at, Session session, PreparedStatements statements) {
        this.name = name;
        this.session = session;
        this.statements = statements;

        ResultSet rs = session.execute(statements.lastChangeSetBefore.bind(name, at));
        if (rs.isExhausted()) {
            this.empty = true;
            this.version = Version.zero();
            this.correlation = "";
            this.baseversion = "";
            this.date = at;
            this.bound = at;
            // With no change set, membership is "-1", and date and bound both equal the requested
            // time.
            this.membership = "-1";
        } else {
            empty = false;
            Row r = rs.iterator().next();
            long t = UUIDs.unixTimestamp(r.getUUID("inserttime"));
            baseversion = r.getString("baseversion");
            correlation = r.getString("correlation");
            this.membership = r.getString("membership");
            this.date = new Date(t);
            // A reader for endOfTime skips the second query, since no change set can follow it.
            if (at.equals(Schema.endOfTime)) {
                this.bound = Schema.endOfTime;
            } else {
                rs = session.execute(statements.nextChangeSetAfter.bind(name, at));
                if (rs.isExhausted()) {
                    this.bound = Schema.endOfTime;
                } else {
                    r = rs.iterator().next();
                    this.bound = new Date(UUIDs.unixTimestamp(r.getUUID("inserttime")));
                }
            }
            // The version is derived from the base version, correlation ID and insert time of the
            // change set that was found.
            this.version = Version.next(baseversion, correlation, t);
        }
    }

    @Override
    public Date date()  {
        return date;
    }

    @Override
    public String version(){
        return version;
    }

    @Override
    public WGraph wgraph() {
        if (empty) return WGraph.newGraph();
        // The whole graph is rebuilt as one ChangeSet holding every change still valid at date. It
        // is stamped with the found change set's time, correlation, membership and base version.
        List<DataChange> dcs = getAllChanges().map(this::readChange).collect(Collectors.toList());
        ChangeSet cs = new ChangeSet(dcs, date.getTime(), correlation, membership, name, null, baseversion);
        return WGraph.newGraph().withChanges(cs);
    }

    @Override
    public List<ChangeSet> changesSince(Date since, Boolean validOnly) {
        // A null since starts at startofTime; otherwise the date is first passed through
        // Schema.boundDates.
        since = since == null ? Schema.startofTime : Schema.boundDates(since);
        Map<String, Row> sets = new HashMap<>();
        Map<String, List<DataChange>> changes = new HashMap<>();
        // Change sets are returned in the order their first row appears in the stream, because the
        // HashMaps keep no order.
        List<String> order = new ArrayList<>();

        // validOnly limits the rows to those still valid; otherwise every change between since and
        // bound is returned.
        Stream<Row> rs = validOnly ? validChangesSince(since)
            : Schema.resultStream(session, statements.changesInRange, name, since, bound);
        rs.forEach(row -> {
            String cid = row.getString("correlation");
            if (!sets.containsKey(cid)) {
                // The change-set row is fetched once per correlation ID and reused for all later
                // rows with that ID.
                sets.put(cid, session.execute(statements.changeSetByID.bind(name, cid)).one());
                order.add(cid);
                changes.put(cid, new ArrayList<>());
            }
            changes.get(cid).add(readChange(row));
        });

        return order.stream().map(cid -> new ChangeSet(
            changes.get(cid),
            UUIDs.unixTimestamp(sets.get(cid).getUUID("inserttime")),
            cid,
            sets.get(cid).getString("membership"),
            name,
            null,
            sets.get(cid).getString("baseversion")
        )).collect(Collectors.toList());

    }

    @Override
    public List<ChangeEvent> changesToVertex(String vertex, boolean includeInEdges, Date since) {
        since = since == null ? Schema.startofTime : Schema.boundDates(since);
        Map<String, ChangeSet> cs = new HashMap<>();

        // Caches change-set metadata per correlation ID with an empty change list. Each
        // ChangeEvent then carries its set's identity, version and time, plus the single change
        // from its own row.
        Function<Row, ChangeEvent> getCe = row -> {
            String cid = row.getString("correlation");
            if (!cs.containsKey(cid)) {
                Row csr = session.execute(statements.changeSetByID.bind(name, cid)).one();
                cs.put(cid, new ChangeSet(
                    Collections.EMPTY_LIST,
                    UUIDs.unixTimestamp(csr.getUUID("inserttime")),
                    cid,
                    csr.getString("membership"),
                    name, null, csr.getString("baseversion")));
            }
            ChangeSet s = cs.get(cid);
            return new ChangeEvent(s.uid, cid, s.graphVersion, s.timeStamp, readChange(row));
        };

        List<ChangeEvent> dcs = new ArrayList<>();
        ResultSet r = session.execute(statements.vertexChangesInRange.bind(name, vertex, since, bound));
        r.forEach(row -> dcs.add(getCe.apply(row)));

        // Outgoing and incoming rows come from two separate queries, so only the merged list is
        // re-sorted by time. The sort is stable, so events with equal times keep their query
        // order.
        if (includeInEdges) {
            r = session.execute(statements.incomingEdgeChangesInRange.bind(name, vertex, since, bound));
            r.forEach(row -> dcs.add(getCe.apply(row)));
            dcs.sort((ChangeEvent ce1, ChangeEvent ce2) -> Long.compare(ce1.time, ce2.time));
        }

        return dcs;
    }

    @SuppressWarnings("unchecked")
    DataChange readChange(Row r) {
        // The stored integer indexes the enum's declared order. Reordering DataChangeType would
        // change the meaning of stored rows, and an out-of-range value throws.
        DataChange.DataChangeType dct = DataChange.DataChangeType.values()[r.getInt("changetype")];
        String vertex = r.getString("vertex");
        String element = r.getString("element");
        String target = r.getString("targetvertex");
        ByteBuffer bb = r.getBytes("value");
        // Copies the remaining bytes of the value buffer. The blob is always read, even for change
        // types that ignore it.
        byte[] blob = new byte[bb.remaining()];
        bb.get(blob);

        switch (dct) {
            case EDGE_CREATE:
                return DataChange.edgeCreate(vertex, element, target);
            case EDGE_DELETE:
                return DataChange.edgeDelete(vertex, element, target);
            case PROPERTY_SET:
                Object o = null;
                try {
                    Value v = (Value) SerializedThriftObject.deserialize("Value", blob);
                    o = ThriftTypeConversions.readValue(v);
                } catch (Exception e) {
                    ActorSystemContainer.logError("deserializing changes", e);
                }
                return DataChange.propertySet(vertex, element, o);
            case STRUCTURE_SET:
                return DataChange.structureSet(blob);
            case VERTEX_DELETE:
                return DataChange.vertexDelete(vertex);
            case VERTEX_CREATE:
                Map<String, Object> m = new HashMap<>();
                // The blob holds the vertex type. It is decoded with the platform default charset
                // and stored under "@type".
                m.put("@type", new String(blob));
                return DataChange.vertexCreate(vertex, m);
            default:
                ActorSystemContainer.logError("deserializing changes", new Exception("unknown change type"));
                // Callers map every row through this method, so an unknown type yields a null
                // element in their lists.
                return null;
        }
    }

    /**
     * Returns a stream of change log rows that clients must inspect to determine the status at Date date.
     * @return All Changes between the start of time and bound so long as they were valid at the requested date.
     */
    Stream<Row> getAllChanges() {
        // For the latest state, latestChangesBefore is bounded by UUIDs.endOf(bound), the largest
        // time-based UUID for that instant. Otherwise allChangesBefore is bounded by the next
        // change set's time.
        if (bound.equals(Schema.endOfTime)) {
            return Schema.resultStream(session, statements.latestChangesBefore, name, UUIDs.endOf(bound.getTime()), Schema.endOfTime)
                .filter(r -> r.getTimestamp("validuntil").after(date));
        }

        return Schema.resultStream(session, statements.allChangesBefore, name, bound)
            .filter(r -> r.getTimestamp("validuntil").after(date));
    }

    Stream<Row> validChangesSince(Date since) {
        if (bound.equals(Schema.endOfTime)) {
            // The latest path passes endOfTime as an extra argument to latestChangesInRange and
            // applies no in-memory filter. The bounded path keeps only rows valid after date, as
            // getAllChanges does.
            return Schema.resultStream(session, statements.latestChangesInRange, name, since, bound, Schema.endOfTime);
        } else {
            return Schema.resultStream(session, statements.changesInRange, name, since, bound)
                    .filter(r -> r.getTimestamp("validuntil").getTime() > date.getTime());
        }
    }

}
