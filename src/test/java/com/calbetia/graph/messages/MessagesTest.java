/*
 * Unit tests for the graph server's message layer. Each test builds change lists, handler ops or
 * Thrift values directly, then checks the result of one conversion step. Fixture vertices come
 * from Graphs.vertex, which takes an id, a type and then name/value pairs. The tests share no
 * state, so they can run in any order.
 */
package com.calbetia.graph.messages;

import static org.junit.Assert.*;

import com.calbetia.graph.Graphs;
import com.calbetia.graph.PropertyValue;
import com.calbetia.graph.ThriftOpConversions;
import com.calbetia.graph.ThriftSyncRouter;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.thrift.Chunk;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.thrift.Value;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Change sets, data change encoding, serialized objects, error codes and value conversions. */
public class MessagesTest {
    @Test
    public void normalizeFoldsAndDropsChanges() {
        // Vertex a is created with title x and then set to y, vertex b is created and then
        // deleted, and an edge from a is added. Normalize should fold the set into a's creation
        // and drop b's create/delete pair entirely, which leaves 2 changes.
        List<DataChange> changes = Arrays.asList(Graphs.vertex("a", "Doc", "title", "x"),
            DataChange.propertySet("a", "title", "y"), Graphs.vertex("b", "Doc"), DataChange.vertexDelete("b"),
            DataChange.edgeCreate("a", "cites", "c"));
        List<DataChange> n = new ChangeSet(changes).normalize().changes;
        assertEquals(2, n.size());
        // The fold keeps the later value, so a's creation now carries title y rather than x.
        assertEquals("y", n.get(0).valueMap().get("title"));
        assertEquals(DataChange.DataChangeType.EDGE_CREATE, n.get(1).type);
        // changes after a vertex's delete are dropped; edges that differ only in direction are both kept
        n = new ChangeSet(Arrays.asList(DataChange.vertexDelete("b"), DataChange.propertySet("b", "title", "z"),
            DataChange.edgeCreate("a", "cites", "c"), DataChange.edgeCreate("c", "cites", "a"))).normalize().changes;
        assertEquals(3, n.size());
        // The comparison is made as sets because only which changes are kept is fixed here, not
        // their order.
        assertEquals(Set.of(DataChange.vertexDelete("b"), DataChange.edgeCreate("a", "cites", "c"),
            DataChange.edgeCreate("c", "cites", "a")), new java.util.HashSet<>(n));
    }

    @Test
    public void handlerOpsReportTheirErrorsAndWhatTheyCreated() {
        // The op is never run: completed and error are set by hand so that result() can be checked
        // on its own.
        ThriftStaticHandlerOp op = new ThriftStaticHandlerOp(new ThriftOp.Context("0", "acct", "cid"), "op", new HashMap<>(),
            (w, p) -> null, 1000L, false);
        op.completed = true;
        // result() turns the WAIT code into the status string wait and passes the message through
        // unchanged.
        op.error = new GraphServiceError(true, ThriftErrorCodes.WAIT.ordinal(), "Account is starting");
        assertEquals(Map.of("status", "wait", "message", "Account is starting"), op.result());
        op.edits = new ChangeSet(Arrays.asList(DataChange.propertySet("a", "title", "x"), Graphs.vertex("b", "Doc")));
        // Of the two edits, only b is a new vertex, so the summary's @id names b rather than a,
        // whose property was only set.
        assertEquals("b", op.changeSummary().get("@id"));
    }

    @Test
    public void dataChangesEncodeForTheLog() throws Exception {
        // The log blob of a vertex creation is just its type name as bytes.
        assertEquals("Doc", new String(Graphs.vertex("a", "Doc").blob()));
        // The blob of a property set is a serialized Thrift Value, read back here by its type
        // name. The blob of a delete is empty, with length 0.
        Value v = (Value) SerializedThriftObject.deserialize("Value", DataChange.propertySet("a", "size", 3L).blob());
        assertEquals(3L, v.getInteger());
        assertEquals(0, DataChange.vertexDelete("a").blob().length);
    }

    @Test
    public void serializedObjectsChunkAndZip() throws Exception {
        // Two million identical characters make the plain form exceed the size limit and make
        // zipping very effective: the stored zipped form must be under 1/100 of the plain one.
        char[] text = new char[2000000];
        Arrays.fill(text, 'z');
        Value big = Value.str(new String(text));
        SerializedThriftObject plain = SerializedThriftObject.fromTBase(big, false);
        SerializedThriftObject zipped = SerializedThriftObject.fromTBase(big, true);
        assertTrue(plain.tooBig());
        assertTrue(zipped.toDB().length < plain.toDB().length / 100);
        // The chunks carry the id s1. Assembling them in order must give back an equal Value,
        // while the reversed list must be refused with a message about their order.
        List<Chunk> chunks = plain.chunks("s1");
        assertTrue(chunks.size() > 1);
        assertEquals(big, SerializedThriftObject.assemble(chunks).deserialize());
        java.util.Collections.reverse(chunks);
        try {
            SerializedThriftObject.assemble(chunks);
            fail("assembled chunks out of order");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("not ordered"));
        }
        // The zipped form must also survive a round trip through its stored bytes.
        assertEquals(big, SerializedThriftObject.fromDB(zipped.toDB()).deserialize());
    }

    @Test
    public void errorCodesMapToReasons() {
        // Error codes are passed as enum ordinals. A number that matches no listed reason, such as
        // 403 here, falls back to unknown error type.
        assertEquals("timeout", ThriftSyncRouter.reasonFor(ThriftErrorCodes.TIMEOUT.ordinal()));
        assertEquals("WargSyntaxException", ThriftSyncRouter.reasonFor(ThriftErrorCodes.WARG.ordinal()));
        assertEquals("unknown error type", ThriftSyncRouter.reasonFor(403));
    }

    @Test
    public void valuesConvertBothWays() {
        // A mutable copy of the map is one of the samples. Each string, long, double, boolean,
        // list, map and set must come back equal after conversion to a Value and back.
        Map<String, Object> m = new HashMap<>(Map.of("n", 2L));
        for (Object o : Arrays.asList("s", 7L, 2.5, true, Arrays.asList("a", 1L), m, Set.of("x"))) {
            assertEquals(o, ThriftTypeConversions.readValue(ThriftTypeConversions.objectAsValue(o)));
        }
        // A date Value reads back as a java.util.Date with the same milliseconds, 5 here.
        assertEquals(new java.util.Date(5L), ThriftTypeConversions.readValue(Value.date(5L)));
        assertEquals("7", ThriftTypeConversions.stringValue(Value.integer(7)));
        // asBoolean treats the string 0 as true, while False and the empty string give false.
        assertTrue(TypeConversions.asBoolean("0") && !TypeConversions.asBoolean("False") && !TypeConversions.asBoolean(""));
        assertEquals(Long.valueOf(12), TypeConversions.getLong("12"));
        // A SQL date at epoch 0 encodes as a map whose value entry is the ISO form at minute
        // precision in UTC.
        assertEquals("1970-01-01T00:00Z", ((Map<?, ?>) PropertyValue.encode(new java.sql.Date(0))).get("value"));
    }

    @Test
    public void structureRepliesCarryTheirErrors() {
        ThriftOp.Context c = new ThriftOp.Context("0", "acct", "cid");
        // Both structure ops get an UNAUTHORIZED error. Each result builder, looked up by the op's
        // simple class name, must throw that very error object rather than wrap it.
        for (ThriftOp op : List.of(new ThriftGetStructure(c), new ThriftModifyStructure(c, null, null))) {
            op.error = new GraphServiceError(false, ThriftErrorCodes.UNAUTHORIZED.ordinal(), "refused");
            try {
                ThriftOpConversions.resultBuilders.get(op.getClass().getSimpleName()).apply(op);
                fail("no error from " + op);
            } catch (Exception e) {
                assertSame(op.error, e);
            }
        }
    }
}
