/*
 * Tests for user permissions over the Graphs.graph() fixture. A user's permission overlay is built
 * from that user's vertex and the graph, then wrapped as UserPermissions, which answers what the
 * user can see, at which level, and which changes they may make. OWN counts as at least EDIT and
 * READ does not, and each level maps to permission edge labels.
 */
package com.calbetia.graph.permissions;

import static org.junit.Assert.*;

import com.calbetia.graph.Graphs;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Levels, the permission overlay and what a user's view hides, and which changes a user may make. */
public class PermissionsTest {
    /**
     * Builds the permissions for one user id against graph g; the overlay and the view both come
     * from this same graph.
     */
    static UserPermissions of(String uid, TraversableGraph g) {
        return new UserPermissions(g, PermissionUtilities.buildOverlay(PermissionUtilities.user(uid, g), g));
    }

    @Test
    public void levelsOrderAndEdgeLabels() {
        assertTrue(Level.OWN.atLeast(Level.EDIT) && !Level.READ.atLeast(Level.EDIT));
        assertEquals(Level.EDIT, PermissionUtilities.LevelFor("edits"));
        assertTrue(PermissionUtilities.isPermissionEdge("reads") && !PermissionUtilities.isPermissionEdge("cites"));
        // Asking for EDIT yields owns and edits, because owning also grants editing.
        assertArrayEquals(new String[]{"owns", "edits"}, PermissionUtilities.edgeLabelsFor(Level.EDIT));
        // Admin status depends on the user id: m-ada is an admin in the fixture and m-bob is not.
        assertTrue(PermissionUtilities.isAdmin("m-ada", Graphs.graph()) && !PermissionUtilities.isAdmin("m-bob", Graphs.graph()));
    }

    @Test
    public void aUsersViewShowsOnlyWhatTheirDataSourcesReach() {
        TraversableGraph g = Graphs.graph();
        UserPermissions bob = of("m-bob", g);
        // Bob may read d1's title but neither d2's title nor d1's size, so visibility is decided
        // per property, not per vertex.
        assertTrue(bob.canSeeElement(ElementID.property("d1", "title")));
        assertFalse(bob.canSeeElement(ElementID.property("d2", "title")));
        assertFalse(bob.canSeeElement(ElementID.property("d1", "size")));
        assertNotNull(bob.view().getVertex("d1"));
        assertEquals(Level.READ, bob.getLevel(ElementID.property("d1", "title")));
    }

    @Test
    public void changesAllowedByLevel() {
        TraversableGraph g = Graphs.graph();
        UserPermissions bob = of("m-bob", g);
        // With only READ on d1, Bob cannot set its title. Creating a ReportView vertex is allowed
        // but creating a Doc is not, and structure changes are refused.
        assertFalse(bob.canMakeChange(DataChange.propertySet("d1", "title", "mine")));
        assertFalse(bob.canMakeChange(DataChange.vertexDelete("d2")));
        assertTrue(bob.canMakeChange(Graphs.vertex("rv", "ReportView", "title", "Mine")));
        assertFalse(bob.canMakeChange(Graphs.vertex("d9", "Doc", "title", "Mine")));
        assertFalse(bob.canMakeChange(DataChange.structureSet(Graphs.graph().structure())));
        // An edge with a permission label counts as an access change.
        assertTrue(bob.isAccessChange(DataChange.edgeCreate("bob", "reads", "d2")));
    }

    @Test
    public void builtInQueriesByLevel() throws Exception {
        // Fewer built-in queries apply as the level rises: 3 at READ, 2 at EDIT and none at OWN.
        assertEquals(3, BuiltInQueries.queries(Level.READ).count());
        assertEquals(2, BuiltInQueries.queries(Level.EDIT).count());
        assertEquals(0, BuiltInQueries.queries(Level.OWN).count());
        assertEquals(3, BuiltInQueries.reports("m-bob", Graphs.graph(), Level.READ).count());
        // The owns variant of myQueries is parsed to check that it outputs the viewState of step
        // rv and the title of step rc.
        List<TraversalOutput> outputs = WargTranslations.parseWarg(BuiltInQueries.myQueries("owns")).outputs;
        assertTrue(outputs.stream().anyMatch(o -> o.stepLabel.equals("rv") && o.propertyName.equals("viewState")));
        assertTrue(outputs.stream().anyMatch(o -> o.stepLabel.equals("rc") && o.propertyName.equals("title")));
    }

    @Test
    public void anElementKeepsTheHighestLevelAPathGivesIt() {
        List<DataChange> changes = new ArrayList<>(Graphs.changes());
        // d2 is reached at d, where it may be edited, and again at e
        changes.add(Graphs.vertex("ds2", "DataSource", "title", "Round trip", "warg", "[\"d2\"](d)>cites:Doc(c)<cites:Doc(e);d.@id :W;"));
        // Bob gets edits on ds2, so the :W output of that data source can raise what it reaches to
        // EDIT.
        changes.add(DataChange.edgeCreate("bob", "edits", "ds2"));
        // The graph is rebuilt from a copy of the fixture's changes plus these two, so the shared
        // change list is not modified.
        TraversableGraph g = new TraversableGraph(WGraph.fromChangeList(changes, true));
        // EDIT, not READ, is expected, because the highest level over all paths is kept.
        assertEquals(Level.EDIT, of("m-bob", g).getLevel(ElementID.vertex("d2")));
    }
}
