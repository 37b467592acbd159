/*
 * Tests the graph rules: structures merged, deleted from and enforced on change sets, element ID
 * string forms, how two versions relate, computed properties, and the immutable WGraph with its
 * traversable and filtered views. Most tests build graphs from Graphs fixtures or from docs(), a
 * single Doc type with a title and a "cites" edge to Doc. A WGraph is never changed in place;
 * withChange and withChanges return new graphs, which the tests check by reading the old one
 * afterwards.
 */
package com.calbetia.graph.graph;

import static org.junit.Assert.*;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.Graphs;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.Property;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructureDeletions;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Iterators;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.junit.Test;

/** Structures, element ids, versions, computed properties and the immutable graph. */
public class GraphRulesTest {
    /**
     * A Doc type with a title and an outgoing "cites" edge to Doc; the validation test shows a Doc
     * without a title and a Doc citing itself are refused.
     */
    static Structure docs() {
        Map<String, TypeDescription> types = new HashMap<>();
        types.put("Doc", new TypeDescription(new ArrayList<>(List.of(new Property("title", true).setType(Value.str("")))),
            new HashMap<>(), new HashMap<>(Map.of("cites", new EdgeDescription(Set.of("Doc"), true))), false));
        return new Structure(types);
    }

    @Test
    public void structureMergeRemoveValidateAndBase() throws Exception {
        Structure base = StructureFunctions.base();
        // The base structure holds exactly these five types, and Person displays by @username.
        assertEquals(Set.of("Person", "DataSource", "ReportView", "ReportColumn", "Attachment"), base.types.keySet());
        assertEquals("@username", StructureFunctions.getDisplayProperty(base.types.get("Person")).name);
        Structure merged = StructureFunctions.merge(docs(), base);
        assertTrue(merged.types.containsKey("Doc") && merged.types.containsKey("Person"));
        StructureDeletions del = new StructureDeletions(Set.of("Doc"), new HashMap<>());
        assertFalse(StructureFunctions.delete(merged, del).types.containsKey("Doc"));

        WGraph g = WGraph.newGraph(merged).withChanges(List.of(Graphs.vertex("d1", "Doc", "title", "a"),
            Graphs.vertex("d2", "Doc", "title", "b"), DataChange.edgeCreate("d1", "cites", "d2")));
        // A valid Doc with a title passes without an exception.
        StructureFunctions.validate(g, new com.calbetia.graph.messages.ChangeSet(List.of(Graphs.vertex("d3", "Doc", "title", "c"))));
        // Each is refused: a Doc with no title, an unknown type, a Doc citing itself, and an
        // unknown edge label.
        for (DataChange bad : List.of(Graphs.vertex("d4", "Doc"), Graphs.vertex("d5", "Spaceship", "title", "x"),
                DataChange.edgeCreate("d1", "cites", "d1"), DataChange.edgeCreate("d1", "unknown", "d2"))) {
            try {
                StructureFunctions.validate(g, new com.calbetia.graph.messages.ChangeSet(List.of(bad)));
                fail("accepted " + bad);
            } catch (StructureFunctions.StructureViolation expected) {
                // refused
            }
        }
    }

    @Test
    public void elementIdForms() {
        // Strings split on "::": three parts make an edge ID, two a property ID, one a vertex ID,
        // and four IDs give the missing ID.
        assertEquals(ElementID.edge("a", "cites", "b"), ElementID.fromString("a::cites::b"));
        assertEquals(ElementID.property("a", "title"), ElementID.fromString("a::title"));
        assertEquals(ElementID.vertex("a"), ElementID.fromString("a"));
        assertEquals(ElementID.missing(), ElementID.fromIDs("a", "b", "c", "d"));
        assertEquals(ElementID.property("a", "title"), ElementID.fromThrift(ElementID.property("a", "title").toThrift()));
    }

    @Test
    public void versionsRelate() {
        // Versions start from zero at time 1000 and each next step records a correlation ID and a
        // time.
        String v0 = Version.zero(1000L);
        String v1 = Version.next(v0, "c1", 2000L);
        assertEquals(Version.Relation.SAME, Version.relate(v1, v1, null));
        // NEXT needs both the one-step distance and the matching correlation ID; with "other" the
        // same pair is a BREAK.
        assertEquals(Version.Relation.NEXT, Version.relate(v0, v1, "c1"));
        assertEquals(Version.Relation.BREAK, Version.relate(v0, v1, "other"));
        String v3 = Version.next(Version.next(v1, "c2", 3000L), "c3", 4000L);
        // Two steps ahead with the latest correlation ID is a JUMP, and going back is PREVIOUS.
        assertEquals(Version.Relation.JUMP, Version.relate(v1, v3, "c3"));
        assertEquals(Version.Relation.PREVIOUS, Version.relate(v3, v1, null));
        // eq still holds after that substring is changed, so it does not compare the whole
        // strings.
        assertTrue(Version.eq(v1, v1.replace(":4", ":3")));
    }

    @Test
    public void computedPropertiesAndTheImmutableGraph() {
        Map<String, TypeDescription> types = new HashMap<>();
        // label composes "%s (%s)" from title and @id, giving "a (d1)"; cited finds the titles of
        // Docs reached over outgoing cites, giving "b".
        types.put("Doc", new TypeDescription(new ArrayList<>(List.of(new Property("title", true).setType(Value.str("")),
            StructureFunctions.computedProperty("label", Value.str(""), Arrays.asList("compose", "%s (%s)", "title", "@id")),
            StructureFunctions.computedProperty("cited", Value.str(""), Arrays.asList("find", "c.title", ">cites:Doc(c)")))),
            new HashMap<>(), new HashMap<>(), false));
        WGraph g = WGraph.newGraph(new Structure(types)).withChanges(List.of(Graphs.vertex("d1", "Doc", "title", "a"),
            Graphs.vertex("d2", "Doc", "title", "b"), DataChange.edgeCreate("d1", "cites", "d2")));
        TraversableGraph tg = new TraversableGraph(g);
        assertEquals("a (d1)", tg.getVertex("d1").property("label").value());
        assertEquals("b", tg.getVertex("d1").property("cited").value());

        // The edge delete returns a new graph; the old g still has the edge.
        WGraph without = g.withChange(DataChange.edgeDelete("d1", "cites", "d2"));
        assertTrue(g.vertices().get("d1").out().contains("cites", "d2"));
        assertFalse(without.vertices().get("d1").out().contains("cites", "d2"));
        assertFalse(new TraversableGraph(without).getVertex("d2").edges(Direction.IN).hasNext());
        // Filters.everything keeps both vertices when the factory rebuilds the graph.
        assertEquals(2, new GraphFactory(Filters.everything()).fromTraversableGraph(tg).vertices().size());
        // the same vertex held through another graph over the same data
        assertNotNull(GraphFunctions.getEdgeBetween(tg.getVertex("d1"), new TraversableGraph(g).getVertex("d2"), "cites"));
        // a vertex deleted, then set, in one change list stays deleted
        assertFalse(g.withChanges(List.of(DataChange.vertexDelete("d2"), DataChange.propertySet("d2", "title", "c")))
            .vertices().containsKey("d2"));
    }

    @Test
    public void edgesNeighboursAndViewsOfATraversableGraph() {
        TraversableGraph g = Graphs.graph();
        Edge cites = g.getVertex("d2").edges(Direction.OUT, "cites").next();
        assertEquals(cites.inVertex(), g.getEdgeById((String) cites.id()).inVertex());
        assertEquals(Set.of("ada", "d2"), Set.of(Iterators.toArray(Iterators.transform(g.getVertex("d1").vertices(Direction.BOTH),
            v -> (String) v.id()), String.class)));
        assertEquals(List.of("d2"), g.traversal().V().has("size", P.gt(2L)).id().toList());
        assertEquals(List.of("d1"), g.traversal().V().has("size", P.gt(0L)).has("size", P.lt(3L)).id().toList());

        // Elements whose vertex or edge target is d2 are hidden, so d2 and every edge touching it
        // vanish while ada's edge to d1 stays.
        GraphView view = new GraphView(g, e -> !"d2".equals(e.vertexID) && !"d2".equals(e.edgeTargetID));
        assertFalse(view.hasVertex("d2"));
        assertNull(view.getEdgeById("d2::cites::d1"));
        assertNotNull(view.getEdgeById("ada::owns::d1"));
    }

    @Test
    public void graphsDiffIntoTheirStructure() throws Exception {
        // typed differs from plain only by the docs structure, so applying their diff to plain
        // yields that structure, and two plain graphs differ by no STRUCTURE_SET.
        WGraph plain = WGraph.fromChangeList(Graphs.changes());
        WGraph typed = WGraph.newGraph(docs()).withChanges(Graphs.changes());
        assertEquals(docs(), plain.withChanges(typed.changesFrom(plain, true)).structure());
        assertTrue(plain.changesFrom(WGraph.fromChangeList(Graphs.changes()), true).stream()
            .noneMatch(c -> c.type == DataChange.DataChangeType.STRUCTURE_SET));
    }
}
