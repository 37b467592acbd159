/*
 * Exercises the user API through the shared harness as an admin and as a plain member: startup and
 * member sync, health and info, graph reads, queries by warg, by structured query and by data
 * source, changesets and their refusals, per-user keys, and history. One setup seeds documents, a
 * note, an edge and a data source. The tests share that graph and add vertices under ids of their
 * own.
 */
package com.calbetia.graph;

import static com.calbetia.graph.Harness.*;
import static org.junit.Assert.*;

import akka.actor.ActorRef;

import com.calbetia.graph.actors.Paths;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.thrift.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the user API over NATS: start, health, reads, queries, changes, keys and history. */
public class GraphJobsTest {
    @BeforeClass
    public static void up() throws Exception {
        start();
        // ds-1's warg selects doc-1 by id. The next line gives the member a reads edge to ds-1,
        // and the member query test expects to see Plan but not Secret.
        apply(ADMIN, docStructure(), vertex("doc-1", "Doc", "title", "Plan", "size", 3), vertex("note-1", "Note", "text", "first"),
            DataChange.edgeCreate(new EdgeID("doc-1", "has", "note-1")), vertex("doc-2", "Doc", "title", "Secret"),
            vertex("ds-1", "DataSource", "title", "Plans", "warg", "[\"doc-1\"](d);\nd.title;"));
        // Looks up the member's synced person vertex by @uid.
        String bob = persons().get(USER).id;
        apply(ADMIN, DataChange.edgeCreate(new EdgeID(bob, "reads", "ds-1")));
    }

    static List<String> titles(String membership, Query q) throws Exception {
        StructuredResult r = (StructuredResult) user(as(membership), "query", GraphVersion.current(true), q,
            new OutputFormat(TableFormatType.DATA));
        // Values are sorted so comparisons do not depend on result order.
        return r.data.values.stream().map(ThriftTypeConversions::stringValue).sorted().collect(Collectors.toList());
    }

    /**
     * Returns the code of a GraphServiceError; any other exception propagates, and a call that
     * succeeds fails the test.
     */
    static int errorCode(Callable<Object> call) throws Exception {
        try {
            call.call();
        } catch (GraphServiceError e) {
            return e.code;
        }
        throw new AssertionError("no error");
    }

    static Map<String, Vertex> persons() throws Exception {
        return persons(ACCOUNT);
    }

    static Map<String, Vertex> persons(String account) throws Exception {
        Graph g = (Graph) user(in(account, ADMIN), "graph", GraphVersion.current(true));
        // Keyed by the @uid property; toMap would throw on two persons with the same uid.
        return g.vertices.values().stream().filter(v -> v.type.equals("Person"))
            .collect(Collectors.toMap(v -> v.properties.get("@uid").getStr(), v -> v));
    }

    @Test
    public void startActivatesSoxAccountsAndSyncsMembers() throws Exception {
        assertTrue(ActorSystemContainer.activeAccounts().contains(ACCOUNT));
        assertFalse(ActorSystemContainer.activeAccounts().contains("idle"));
        Map<String, Vertex> people = persons();
        assertEquals("admin", people.get(ADMIN).properties.get("@role").getStr());
        // A member with no role gets the empty string, not a missing property.
        assertEquals("", people.get(USER).properties.get("@role").getStr());
        assertEquals("bob@example.com", people.get(USER).properties.get("email").getStr());
    }

    @Test
    public void membershipFieldsThatGoMissingAreCleared() throws Exception {
        // Removes the member's email from the scratch account's identity data so the next sync
        // finds the field gone.
        Map<String, Object> bob = ((List<Map<String, Object>>) ((Map<String, Object>) identity.data.get("memberships")).get(SCRATCH))
            .stream().filter(m -> USER.equals(m.get("resource-id"))).findFirst().get();
        Map<String, Object> user = (Map<String, Object>) bob.get("user");
        Object email = user.remove("email");
        try {
            await(() -> {
                // Sync is requested again on every poll until the person's email property
                // disappears.
                ActorSystemContainer.system.actorSelection(Paths.actorPath(SCRATCH, "userManager"))
                    .tell(MessageEnum.SYNC_ACCOUNT, ActorRef.noSender());
                return !persons(SCRATCH).get(USER).properties.containsKey("email");
            }, 60);
        } finally {
            // Restores the email so later syncs and other tests see the original data.
            user.put("email", email);
        }
    }

    @Test
    public void healthAndInfo() throws Exception {
        // The HTTP health body is the plain text "ok".
        assertEquals("ok", new String(http("GET", "http://127.0.0.1:9898/health", null).body()));
        assertEquals(com.calbetia.frugal.api.model.Status.HEALTHY,
            ((com.calbetia.frugal.api.model.Health) user(as(USER), "getHealth")).status);
        assertTrue(((GraphServiceHealth) user(as(USER), "getGraphServiceHealth")).accountsOK >= 1);
        assertTrue(((String) user(as(USER), "getUserInfo")).startsWith("user=" + USER + " account=" + ACCOUNT));
        assertEquals("4.0.0", ((com.calbetia.frugal.api.model.Info) user(as(USER), "getInfo")).version);
    }

    @Test
    public void readGraph() throws Exception {
        assertTrue(((Structure) user(as(ADMIN), "getStructure")).types.containsKey("Doc"));
        Graph g = (Graph) user(as(ADMIN), "graph", GraphVersion.current(true));
        // The graph's version equals the current correlation id.
        assertEquals(g.version, user(as(ADMIN), "graphCorrelationID"));
        assertEquals("Plan", g.vertices.get("doc-1").properties.get("title").getStr());
        Graph sub = (Graph) user(as(ADMIN), "subgraph", GraphVersion.current(true), "Doc(d)>has:Note(n);");
        assertEquals(Set("doc-1", "note-1"), sub.vertices.keySet());
        // adjacent also returns vertices with edges into the given one: note-1 brings in doc-1
        // through doc-1's has edge.
        Graph near = (Graph) user(as(ADMIN), "adjacent", "note-1");
        assertEquals(Set("doc-1", "note-1"), near.vertices.keySet());
        // A missing vertex yields a Value marked missing in its place rather than an error, so the
        // list keeps one entry per request.
        List<?> values = (List<?>) user(as(ADMIN), "values", Arrays.asList(new ElementID("doc-1").setPropertyName("title"),
            new ElementID("missing-vertex").setPropertyName("title")), false);
        assertEquals("Plan", ((Value) values.get(0)).getStr());
        assertTrue(((Value) values.get(1)).isSetMissing());
    }

    @Test
    public void queryByWargStructureAndReportForAdminAndUser() throws Exception {
        String warg = "Doc(d);\nd.title;";
        assertTrue(titles(ADMIN, Query.query(warg)).containsAll(Arrays.asList("Plan", "Secret")));
        assertTrue(titles(USER, Query.query(warg)).contains("Plan"));
        assertFalse(titles(USER, Query.query(warg)).contains("Secret"));
        StructuredQuery sq = (StructuredQuery) user(as(USER), "parseWarg", warg);
        assertEquals("d", sq.sourceName);
        assertEquals("Doc", sq.source.getType());
        // Running the parsed structure gives the same titles as running the text.
        assertEquals(titles(ADMIN, Query.query(warg)), titles(ADMIN, Query.structure(sq)));
        // Writing turns the plain output d.title into the quoted form, with column name "d.title".
        assertEquals("Doc(d);\n\"d\".\"title\" \"d.title\";\n", user(as(USER), "writeWarg", sq));
        // Querying by vertex id runs the warg stored on ds-1, which selects doc-1 only.
        assertEquals(Arrays.asList("Plan"), titles(ADMIN, Query.vertexID("ds-1")));
        // more results asked for than there are
        StructuredResult all = (StructuredResult) user(as(ADMIN), "query", GraphVersion.current(true), Query.query(warg),
            new OutputFormat(TableFormatType.DATA).setNResults(1000));
        assertEquals(titles(ADMIN, Query.query(warg)).size(), all.data.values.size());
        StructuredResult table = (StructuredResult) user(as(ADMIN), "query", GraphVersion.current(true), Query.query(warg),
            new OutputFormat(TableFormatType.TABLE).setNResults(1000));
        assertTrue(table.sheets.get(0).cells.size() >= 2);
        // "Doc(d" fails in the parser at the missing ')', which the service reports as
        // BAD_REQUEST.
        assertEquals(ThriftErrorCodes.BAD_REQUEST.ordinal(), errorCode(() -> user(as(USER), "parseWarg", "Doc(d")));
    }

    @Test
    public void applyChangesAndRefuseBadOnes() throws Exception {
        Acknowledged ack = apply(ADMIN, vertex("doc-3", "Doc", "title", "Draft"),
            DataChange.propertySet(new PropertySet("doc-3", "size", Value.integer(7))),
            DataChange.edgeCreate(new EdgeID("doc-3", "has", "note-1")));
        assertEquals(3, ack.changes);
        Graph g = (Graph) user(as(ADMIN), "graph", GraphVersion.current(true));
        assertEquals(7, g.vertices.get("doc-3").properties.get("size").getInteger());
        assertTrue(g.vertices.get("doc-3").edges.contains(new Edge("has", "note-1")));
        apply(ADMIN, DataChange.edgeDelete(new EdgeID("doc-3", "has", "note-1")), DataChange.vertexDelete("doc-3"));
        assertFalse(vertices(ACCOUNT).containsKey("doc-3"));
        // A Doc with a size but no title breaks the structure and is refused.
        assertEquals(ThriftErrorCodes.STRUCTURE_VIOLATION.ordinal(), errorCode(() -> apply(ADMIN, vertex("doc-4", "Doc", "size", 1))));
        // The member may not change doc-2's title.
        assertEquals(ThriftErrorCodes.UNAUTHORIZED.ordinal(),
            errorCode(() -> apply(USER, DataChange.propertySet(new PropertySet("doc-2", "title", Value.str("Mine"))))));
    }

    @Test
    public void keyValues() throws Exception {
        assertEquals(1, ((Acknowledged) user(as(USER), "setKey", new Key("colour"), "blue")).changes);
        assertEquals("blue", user(as(USER), "getKey", new Key("colour")));
        // The admin does not see the member's key and gets UNAVAILABLE.
        assertEquals(ThriftErrorCodes.UNAVAILABLE.ordinal(), errorCode(() -> user(as(ADMIN), "getKey", new Key("colour"))));
    }

    @Test
    public void history() throws Exception {
        // Taken before the change so the commit log range below includes it.
        long since = System.currentTimeMillis();
        apply(ADMIN, DataChange.propertySet(new PropertySet("doc-1", "size", Value.integer(4))));
        PropertyHistory ph = (PropertyHistory) user(as(ADMIN), "getPropertyHistory", "doc-1");
        // The size log holds the seeded 3 and the new 4; sorting removes any dependence on log
        // order.
        assertEquals(Arrays.asList(3L, 4L), ph.properties.get("size").log.stream().map(v -> v.value.getInteger()).sorted()
            .collect(Collectors.toList()));
        EdgeHistory eh = (EdgeHistory) user(as(ADMIN), "getEdgeHistory", "doc-1");
        assertEquals("note-1", eh.outedges.get(0).edge.target);
        // The range ends a second after now so the change just made falls inside it.
        List<Map<String, String>> log = (List<Map<String, String>>) user(as(ADMIN), "getCommitlog", since, System.currentTimeMillis() + 1000);
        assertTrue(log.stream().anyMatch(m -> "doc-1".equals(m.get("vertexid")) && "size".equals(m.get("propertyname"))));
        // History is refused to the plain member.
        assertEquals(ThriftErrorCodes.UNAUTHORIZED.ordinal(), errorCode(() -> user(as(USER), "getPropertyHistory", "doc-1")));
        // a vertex deleted since keeps its history
        apply(ADMIN, vertex("doc-5", "Doc", "title", "Gone"));
        apply(ADMIN, DataChange.propertySet(new PropertySet("doc-5", "title", Value.str("Going"))));
        apply(ADMIN, DataChange.vertexDelete("doc-5"));
        // Both title values, Gone and Going, remain after the delete.
        assertEquals(2, ((PropertyHistory) user(as(ADMIN), "getPropertyHistory", "doc-5")).properties.get("title").log.size());
    }

    /**
     * Builds a mutable set; Set equality compares contents across implementations, so it can be
     * compared with a keySet.
     */
    static java.util.Set<String> Set(String... s) {
        return new java.util.HashSet<>(Arrays.asList(s));
    }
}
