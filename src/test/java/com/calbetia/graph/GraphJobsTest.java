package com.calbetia.graph;

import static com.calbetia.graph.Harness.*;
import static org.junit.Assert.*;

import com.calbetia.graph.thrift.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the user API over NATS: start, health, reads, queries, changes, keys and history. */
public class GraphJobsTest {
    @BeforeClass
    public static void up() throws Exception {
        start();
        apply(ADMIN, docStructure(), vertex("doc-1", "Doc", "title", "Plan", "size", 3), vertex("note-1", "Note", "text", "first"),
            DataChange.edgeCreate(new EdgeID("doc-1", "has", "note-1")));
    }

    static Map<String, Vertex> persons() throws Exception {
        Graph g = (Graph) user(as(ADMIN), "graph", GraphVersion.current(true));
        return g.vertices.values().stream().filter(v -> v.type.equals("Person"))
            .collect(Collectors.toMap(v -> v.properties.get("@uid").getStr(), v -> v));
    }

    @Test
    public void startActivatesSoxAccountsAndSyncsMembers() throws Exception {
        assertTrue(ActorSystemContainer.activeAccounts().contains(ACCOUNT));
        assertFalse(ActorSystemContainer.activeAccounts().contains("dormant"));
        Map<String, Vertex> people = persons();
        assertEquals("admin", people.get(ADMIN).properties.get("@role").getStr());
        assertEquals("", people.get(USER).properties.get("@role").getStr());
        assertEquals("bob@example.com", people.get(USER).properties.get("email").getStr());
    }

    @Test
    public void healthAndInfo() throws Exception {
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
        assertEquals(g.version, user(as(ADMIN), "graphCorrelationID"));
        assertEquals("Plan", g.vertices.get("doc-1").properties.get("title").getStr());
        Graph sub = (Graph) user(as(ADMIN), "subgraph", GraphVersion.current(true), "Doc(d)>has:Note(n);");
        assertEquals(Set("doc-1", "note-1"), sub.vertices.keySet());
        Graph near = (Graph) user(as(ADMIN), "adjacent", "note-1");
        assertEquals(Set("doc-1", "note-1"), near.vertices.keySet());
        List<?> values = (List<?>) user(as(ADMIN), "values", Arrays.asList(new ElementID("doc-1").setPropertyName("title"),
            new ElementID("missing-vertex").setPropertyName("title")), false);
        assertEquals("Plan", ((Value) values.get(0)).getStr());
        assertTrue(((Value) values.get(1)).isSetMissing());
    }

    static java.util.Set<String> Set(String... s) {
        return new java.util.HashSet<>(Arrays.asList(s));
    }
}
