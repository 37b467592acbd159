/*
 * Integration tests run against a server started through the static Harness helpers, sharing its
 * client connection and the ACCOUNT, SCRATCH, ADMIN and USER names. They cover a large graph
 * result handed back as a stream ID and pulled in chunks, a change set uploaded in chunks and then
 * applied by its stream ID, and change notifications published on frugal subjects for the account
 * root, the global scope and each member. They also cover change sets published as if from another
 * server, whose version either follows on or breaks the local history. The document structure must
 * be applied to both accounts before any test runs.
 */
package com.calbetia.graph;

import static com.calbetia.graph.Harness.*;
import static org.junit.Assert.*;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.thrift.*;
import com.calbetia.messaging_sdk.Options;
import com.calbetia.messaging_sdk.ThriftProtocol;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Streams of large results, uploaded change sets, and change notifications over NATS. */
public class StreamJobsTest {
    @BeforeClass
    public static void up() throws Exception {
        // The structure goes to ADMIN's account directly, but the scratch account is retried
        // through await with a limit of 60, because applyIn can return null there before it
        // accepts the structure.
        start();
        apply(ADMIN, docStructure());
        await(() -> applyIn(SCRATCH, ADMIN, docStructure()) != null, 60);
    }

    /**
     * Subscribes a fresh binary-protocol pub/sub provider to one inbox and returns the list at
     * once; it fills as chunks arrive, so call it before asking the server to stream, or early
     * chunks are lost.
     */
    static List<Chunk> listen(String account, String membership, String inbox) {
        // A copy-on-write list, because the subscriber callback adds chunks while the test thread
        // reads the size.
        List<Chunk> chunks = new CopyOnWriteArrayList<>();
        new GraphStreamSubscriber(client.newPubSubProvider(ThriftProtocol.BINARY))
            .subscribestream(account, membership, inbox, (ctx, chunk) -> chunks.add(chunk));
        return chunks;
    }

    /** In the scratch account, so that no other job reads the large value back through its history. */
    @Test
    public void largeResultComesBackAsAStream() throws Exception {
        // A 900000-character title makes the graph reply large enough that it comes back as a
        // stream ID with no inline vertices, which the next assertions check.
        char[] big = new char[900000];
        Arrays.fill(big, 'x');
        applyIn(SCRATCH, ADMIN, vertex("big-1", "Doc", "title", new String(big)));
        try {
            Graph g = (Graph) user(in(SCRATCH, ADMIN), "graph", GraphVersion.current(true));
            assertTrue(g.isSetStreamID());
            assertTrue(g.vertices == null || g.vertices.isEmpty());
            List<Chunk> chunks = listen(SCRATCH, ADMIN, "pull");
            user(in(SCRATCH, ADMIN), "stream", g.streamID, "pull");
            // The stream is whole once the count of chunks equals the first chunk's totalSegments,
            // e.g. three chunks each saying 3.
            await(() -> !chunks.isEmpty() && chunks.size() == chunks.get(0).totalSegments, 20);
            Graph whole = (Graph) SerializedThriftObject.assemble(chunks).deserialize();
            assertEquals(900000, whole.vertices.get("big-1").properties.get("title").getStr().length());
        } finally {
            // Deleting in finally keeps the large vertex out of the scratch account even when an
            // assertion fails.
            applyIn(SCRATCH, ADMIN, DataChange.vertexDelete("big-1"));
        }
    }

    @Test
    public void uploadedChangeSetIsApplied() throws Exception {
        // A stream that was never announced reports the error message "noSuchStream" rather than
        // an incomplete status.
        assertEquals("noSuchStream", ((StreamStatus) user(as(ADMIN), "streamStatus", "up-0")).errorMessage);
        // Announcing up-1 first makes streamStatus know it, but incomplete until chunks arrive.
        user(as(ADMIN), "listenToStream", "up-1");
        assertFalse(((StreamStatus) user(as(ADMIN), "streamStatus", "up-1")).complete);
        // The change set carries the server's own graph correlation ID in the slot that
        // publishChange fills with a version.
        ChangeSet cs = new ChangeSet(ACCOUNT, null, System.currentTimeMillis(),
            List.of(vertex("streamed-1", "Doc", "title", "By stream")), (String) user(as(ADMIN), "graphCorrelationID"), ADMIN);
        Options options = new Options("graph-test");
        // The serialized change set is cut into chunks tagged up-1, each published on the
        // GraphStream subject ACCOUNT.ADMIN.up-1 with the operation "stream".
        for (Chunk c : SerializedThriftObject.fromTBase(cs, true).chunks("up-1")) {
            client.getConn().publish(new Messages.PublishWithEncoding("GraphStream", ACCOUNT + "." + ADMIN + ".up-1", "stream",
                "cid", c, options).encode());
        }
        await(() -> ((StreamStatus) user(as(ADMIN), "streamStatus", "up-1")).complete, 10);
        // A change set holding only a stream ID makes the server apply the uploaded contents,
        // acknowledged here as one change.
        ChangeSet byStream = new ChangeSet().setStreamID("up-1");
        assertEquals(1, ((Acknowledged) user(as(ADMIN), "applyChangeset", byStream)).changes);
        await(() -> vertices(ACCOUNT).containsKey("streamed-1"), 10);
        assertEquals("By stream", vertices(ACCOUNT).get("streamed-1").properties.get("title").getStr());
        try {
            // A stream ID nobody listened to must fail with the UNAVAILABLE code rather than apply
            // nothing.
            user(as(ADMIN), "applyChangeset", new ChangeSet().setStreamID("up-none"));
            fail("applied a stream nobody listened to");
        } catch (GraphServiceError e) {
            assertEquals(com.calbetia.graph.messages.ThriftErrorCodes.UNAVAILABLE.ordinal(), e.code);
        }
    }

    @Test
    public void changesAreNotified() throws Exception {
        List<String> subjects = new CopyOnWriteArrayList<>();
        // The wildcard ">" catches every frugal subject under the account, so all three
        // notification scopes can be checked.
        client.getConn().subscribe("frugal." + ACCOUNT + ".>", m -> subjects.add(m.getSubject()));
        // Subscribed before any change, so USER's notifications are not missed.
        List<ChangeSet> mine = published(USER);
        // Finds USER's person vertex by its @uid property; get() throws if the fixture has none.
        String bob = vertices(ACCOUNT).values().stream()
            .filter(v -> v.properties.get("@uid") != null && v.properties.get("@uid").getStr().equals(USER)).findFirst().get().id;
        // The data source's warg query reads notified-1, and the edge makes USER's person read
        // that data source.
        apply(ADMIN, vertex("ds-2", "DataSource", "title", "All docs", "warg", "[\"notified-1\"](d);d.title;"),
            DataChange.edgeCreate(new EdgeID(bob, "reads", "ds-2")), vertex("notified-1", "Doc", "title", "Seen"));
        // After notifyForUser, a later change to notified-1 must reach USER's own subject.
        user(as(USER), "notifyForUser");
        apply(ADMIN, DataChange.propertySet(new PropertySet("notified-1", "title", Value.str("Seen again"))));
        // The same change is expected on the root scope "0", the "global" scope and the subject of
        // ADMIN, who made it.
        await(() -> subjects.contains("frugal." + ACCOUNT + ".0.GraphNotification.change")
            && subjects.contains("frugal." + ACCOUNT + ".global.GraphNotification.change")
            && subjects.contains("frugal." + ACCOUNT + "." + ADMIN + ".GraphNotification.change"), 10);
        await(() -> mine.stream().anyMatch(cs -> cs.changes.stream().anyMatch(
            c -> c.isSetPropertySet() && c.getPropertySet().vertexID.equals("notified-1"))), 10);
    }

    /** The change sets the server publishes for the account's root and for the member who made them. */
    static List<ChangeSet> published(String to) {
        List<ChangeSet> sets = new CopyOnWriteArrayList<>();
        client.getConn().subscribe("frugal." + ACCOUNT + "." + to + ".GraphNotification.change", m -> {
            try {
                sets.add((ChangeSet) decode(m.getData(), new ChangeSet()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return sets;
    }

    @Test
    public void publishedChangesCarryTheChanges() throws Exception {
        // Both subscriptions exist before the change is applied.
        List<ChangeSet> root = published("0"), own = published(ADMIN);
        apply(ADMIN, vertex("carried-1", "Doc", "title", "Carried"), vertex("carried-2", "Doc", "title", "Carried"));
        for (List<ChangeSet> sets : List.of(root, own)) {
            // The published change set keeps the applied order, so carried-2's vertex create is
            // the second of two changes.
            await(() -> sets.stream().anyMatch(cs -> cs.changes.size() == 2 && cs.changes.get(1).isSetVertexCreate()
                && cs.changes.get(1).getVertexCreate().vertexID.equals("carried-2")), 10);
        }
    }

    @Test
    public void otherServersChangesAreAppliedAndABreakReloads() throws Exception {
        // The correlation ID is split on ':' into at least five fields; replacing the fourth with
        // "remote01" makes a change that looks like another server's next step.
        String[] v = ((String) user(as(ADMIN), "graphCorrelationID")).split(":");
        String remote = String.join(":", v[0], v[1], v[2], "remote01", v[4]);
        publishChange("remote-1", remote);
        await(() -> vertices(ACCOUNT).containsKey("remote-1"), 10);
        // Adding 5 to the first field, e.g. "7" to "12", with a new second and third field, makes
        // a version this server cannot follow on from, so it reloads.
        String ahead = String.join(":", String.valueOf(Long.parseLong(v[0]) + 5), "other", String.valueOf(System.currentTimeMillis()),
            "remote01", v[4]);
        publishChange("remote-2", ahead);
        // the remote change was never in this server's change log, so the reload drops it
        await(() -> !vertices(ACCOUNT).containsKey("remote-1"), 10);
        // The reload does not take in the change that caused it either.
        assertFalse(vertices(ACCOUNT).containsKey("remote-2"));
    }

    /**
     * Publishes a one-vertex change set on the account's GraphNotification root subject, as
     * another server would, with the given version.
     */
    static void publishChange(String vertexId, String version) throws Exception {
        ChangeSet cs = new ChangeSet(ACCOUNT, "cid-" + vertexId, System.currentTimeMillis(),
            List.of(vertex(vertexId, "Doc", "title", "Remote")), version, ADMIN);
        client.getConn().publish(new Messages.PublishWithEncoding("GraphNotification", ACCOUNT + ".0", "change", "cid-" + vertexId,
            cs, new Options("graph-test")).encode());
    }

    /** Reads a published frame: frame length, request header, message, payload. */
    static Object decode(byte[] data, org.apache.thrift.TBase into) throws Exception {
        // The first 4 bytes of the frame are its length and are skipped before the frugal protocol
        // reads the rest.
        com.calbetia.frugal.protocol.FProtocol p = new com.calbetia.frugal.protocol.FProtocolFactory(
            new org.apache.thrift.protocol.TBinaryProtocol.Factory())
            .getProtocol(new org.apache.thrift.transport.TMemoryInputTransport(data, 4, data.length - 4));
        // The request header and message start are read only to move past them to the payload.
        FContext ctx = p.readRequestHeader();
        p.readMessageBegin();
        into.read(p);
        return into;
    }
}
