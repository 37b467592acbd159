/*
 * Starts the shared harness once, seeds a Doc vertex, and subscribes a collecting actor to
 * analytics snapshots and error log events. The tests then check admin account calls and their
 * role check, the analytics snapshot for a full and an empty account, the named op registry, and
 * stopping and restarting the API servers followed by a worker restart. Checks read the shared
 * events list, so the subscription is made before any test runs.
 */
package com.calbetia.graph;

import static com.calbetia.graph.Harness.*;
import static org.junit.Assert.*;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;

import com.calbetia.appintelligence.analytics.definitions.graphdb_server.v1.Accountgraphsnapshot;
import com.calbetia.graph.actors.Paths;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.thrift.*;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TSerializer;
import org.junit.BeforeClass;
import org.junit.Test;

/** Admin operations, analytics, the op registry and the lifecycle of the API servers. */
public class AdminJobsTest {
    /**
     * Written from actor threads and read by polling test threads, hence a copy-on-write list.
     */
    static final List<Object> events = new CopyOnWriteArrayList<>();

    /** Collects what the actor system publishes on its event stream. */
    public static class Collector extends UntypedActor {
        @Override
        public void onReceive(Object message) {
            events.add(message);
        }
    }

    @BeforeClass
    public static void up() throws Exception {
        start();
        apply(ADMIN, docStructure(), vertex("doc-a1", "Doc", "title", "Counted"));
        ActorRef collector = ActorSystemContainer.system.actorOf(Props.create(Collector.class));
        // Only snapshots and error log events are collected; other event-stream traffic never
        // reaches the list.
        ActorSystemContainer.system.eventStream().subscribe(collector, Accountgraphsnapshot.class);
        ActorSystemContainer.system.eventStream().subscribe(collector, Logging.Error.class);
    }

    @Test
    public void adminOperations() throws Exception {
        // A super-admin caller gets the account list with started and sox flags: "dormant" has
        // neither, and the main account has both.
        List<BigSkyAccount> accounts = (List<BigSkyAccount>) admin(superAdmin(ACCOUNT), "getAccounts");
        BigSkyAccount dormant = accounts.stream().filter(a -> a.id.equals("dormant")).findFirst().get();
        assertFalse(dormant.started || dormant.soxEnabled);
        assertTrue(accounts.stream().anyMatch(a -> a.id.equals(ACCOUNT) && a.started && a.soxEnabled));
        admin(superAdmin(ACCOUNT), "startAccount", "dormant");
        // Starting is asynchronous, so the test polls until the account shows as active.
        await(() -> ActorSystemContainer.activeAccounts().contains("dormant"), 60);
        admin(superAdmin(SCRATCH), "restartAccount", SCRATCH);
        // After the restart, getStructure is retried until the scratch account answers.
        await(() -> user(in(SCRATCH, ADMIN), "getStructure") != null, 60);
        try {
            admin(as(ADMIN), "getAccounts");
            fail("a caller without the super-admin role listed the accounts");
        } catch (TApplicationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("super admin"));
        }
    }

    @Test
    public void analyticsSnapshotReachesTheAnalyticsActor() throws Exception {
        // Asks the account's analytics actor to publish a snapshot, which reaches the collector
        // through the event stream.
        ActorSystemContainer.system.actorSelection(Paths.actorPath(ACCOUNT, "analytics"))
            .tell(MessageEnum.SEND_ACCOUNT_GRAPH_SNAPSHOT, ActorRef.noSender());
        await(() -> events.stream().anyMatch(e -> e instanceof Accountgraphsnapshot
            && ACCOUNT.equals(((Accountgraphsnapshot) e).accountResourceId)), 10);
        Accountgraphsnapshot s = (Accountgraphsnapshot) events.stream().filter(e -> e instanceof Accountgraphsnapshot).findFirst().get();
        Graph g = (Graph) user(as(ADMIN), "graph", GraphVersion.current(true));
        // The snapshot's vertex count must match the full graph as the admin reads it.
        assertEquals(g.vertices.size(), s.numVerticies);
        assertTrue(s.maxPropertyNum >= s.minPropertyNum && s.maxPropertyNum > 0);

        // an account without vertices
        String empty = ACCOUNT + "e";
        admin(superAdmin(ACCOUNT), "startAccount", empty);
        // The message is resent on every poll because an actor selection that finds no analytics
        // actor yet delivers to dead letters.
        await(() -> {
            ActorSystemContainer.system.actorSelection(Paths.actorPath(empty, "analytics"))
                .tell(MessageEnum.SEND_ACCOUNT_GRAPH_SNAPSHOT, ActorRef.noSender());
            return events.stream().anyMatch(e -> e instanceof Accountgraphsnapshot
                && empty.equals(((Accountgraphsnapshot) e).accountResourceId) && ((Accountgraphsnapshot) e).numVerticies == 0);
        }, 60);
    }

    /**
     * Runs a named op directly. The caller and account are added to the params, which must
     * therefore be mutable. The op is built under a random id and handed to ThriftSyncRouter.run
     * with 10000L, and the returned op is converted by its class's simple name.
     */
    static Object run(String name, Map<String, Object> params) throws Exception {
        params.put("@uid", ADMIN);
        params.put("@account", ACCOUNT);
        ThriftOp op = ThriftSyncRouter.run(ThriftOpConversions.opBuilders.get(name).apply(UUID.randomUUID(), params), 10000L);
        return ThriftOpConversions.resultBuilders.get(op.getClass().getSimpleName()).apply(op);
    }

    @Test
    public void opRegistry() throws Exception {
        assertEquals(user(as(ADMIN), "graphCorrelationID"), run("graphCorrelationID", new HashMap<>()));
        Map<String, Object> structure = (Map<String, Object>) run("structure.get", new HashMap<>());
        assertTrue(((Map<?, ?>) structure.get("structure")).containsKey("Doc"));
        Map<String, Object> tag = Map.of("Tag", Map.of("properties", Map.of("name", "String")));
        // Params are wrapped in a HashMap because Map.of maps are immutable and run adds keys.
        Map<String, Object> merged = (Map<String, Object>) run("structure.merge", new HashMap<>(Map.of("structure", tag)));
        assertTrue(((Map<?, ?>) merged.get("structure")).containsKey("Tag"));
        Map<String, Object> removed = (Map<String, Object>) run("structure.remove",
            new HashMap<>(Map.of("structure", Map.of("Tag", Map.of()))));
        assertFalse(((Map<?, ?>) removed.get("structure")).containsKey("Tag"));
        ChangeSet cs = new ChangeSet("", "", System.currentTimeMillis(), List.of(vertex("doc-a2", "Doc", "title", "By op")),
            (String) user(as(ADMIN), "graphCorrelationID"), ADMIN);
        // The changeset travels as base64 of its Thrift binary serialization.
        run("applyChangeset", new HashMap<>(Map.of("changeset", Base64.getEncoder().encodeToString(new TSerializer().serialize(cs)))));
        await(() -> vertices(ACCOUNT).containsKey("doc-a2"), 10);
        // current.table returns serialized bytes, which are read back as a StructuredResult.
        StructuredResult table = (StructuredResult) com.calbetia.graph.messages.SerializedThriftObject.deserialize(
            "StructuredResult", (byte[]) run("current.table", new HashMap<>(Map.of("warg", "Doc(d);d.title;"))));
        assertTrue(table.toString().contains("By op"));
        assertEquals("Doc", ((Map<?, ?>) run("history.properties", new HashMap<>(Map.of("@id", "doc-a2")))).get("@type"));
        assertNotNull(run("history.edges", new HashMap<>(Map.of("@id", "doc-a2"))));
        assertTrue(((List<?>) run("history.log", new HashMap<>())).toString().contains("doc-a2"));
        assertTrue(new String((byte[]) run("history.csv", new HashMap<>())).contains("doc-a2"));
    }

    @Test
    public void apiServersStopAndStartAgainAndWorkersRestart() throws Exception {
        ApiServers.stop();
        // Waits until the HTTP health port refuses connections, which shows as an IOException.
        await(() -> {
            try {
                http("GET", "http://127.0.0.1:9898/health", null);
                return false;
            } catch (java.io.IOException refused) {
                return true;
            }
        }, 30);
        try {
            user(as(USER), "ping");
            fail("the user service still answers");
        } catch (org.apache.thrift.transport.TTransportException stopped) {
            // no reply: the NATS service stopped
        }
        ApiServers.start();
        // Both the NATS user service and the HTTP health endpoint must answer before the worker
        // check goes on.
        await(() -> user(as(USER), "getUserInfo") != null && http("GET", "http://127.0.0.1:9898/health", null).statusCode() == 200, 30);

        user(as(USER), "getStructure");
        // A worker restart is observed as an error log event whose cause message is "Restarting
        // worker" and whose source contains "viewOf_"; String.valueOf guards against a null
        // message.
        ActorSystemContainer.restartWorker(ACCOUNT, USER);
        await(() -> events.stream().anyMatch(e -> e instanceof Logging.Error
            && String.valueOf(((Logging.Error) e).cause().getMessage()).equals("Restarting worker")
            && ((Logging.Error) e).logSource().contains("viewOf_")), 10);
    }
}
