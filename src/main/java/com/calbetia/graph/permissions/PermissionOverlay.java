package com.calbetia.graph.permissions;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.graph.Annotation;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.DataChange;

import java.util.HashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Stores the access level for each element that can have associated permissions
 * - vertices, edges, and properties
 */
public class PermissionOverlay implements Annotation<Level> {
    /**
     * Holds only elements present in wgraph, each at the highest level it was given.
     */
    private final Map<ElementID,Level> levels;
    private final WGraph wgraph;
    /** Permissions matrix configuration (data sources) */
    protected final Map<String,DataSource> sources;
    /** User ID for permissions compare */
    public final String userID;
    /** User vertex */
    public final Vertex userVertex;

    public PermissionOverlay(Vertex user, Map<String,DataSource> sources, TraversableGraph graph) {
        this.sources = sources;
        userVertex = user;
        userID = GraphFunctions.propAsString(user, "@uid");
        // levels and wgraph must be assigned before the iteration, because put reads both.
        levels = new HashMap<>();
        wgraph = graph.wgraph();
        // Advance through elements and permissions associated with the sources
        new AccessIterator(sources.values()).forEachRemaining( e -> put(e.getKey(), e.getValue()));
    }

    /**
     * @param id An element ID that may represent a sub element
     * @param atLevel A permission level
     * @return True if the requested entity has a matching permission.  For system property IDs it returns
     * the permission level on the vertex, for all others it returns the permission on the
     * entity.
     */
    public Boolean hasAccess(ElementID id, Level atLevel) {
        // System property IDs take the level of their vertex.
        if (id.isSystemProperty())
            return hasAccess(id.vertexElement(), atLevel);
        // A missing entry is null, which cmp ranks below every level. An unlisted element
        // therefore fails even for NO_ACCESS.
        return Level.cmp(get(id), atLevel) >= 0;
    }

    /**
     * Convenience wrapper for read access
     * @param id An element ID that may represent a sub element
     * @return True if the requested entity has a matching permission.  For system property IDs it returns
     * the permission level on the vertex, for all others it returns the permission on the
     * entity.
     */
    public Boolean visible(ElementID id) {
        return hasAccess(id,Level.READ);
    }

    /**
     * @param dc A data change, which includes an ElementID
     * @param atLevel A permission level
     * @return True if the change represents an ID points to an entity that
     * the user can access at the requested level.  A change that has type
     * STRUCTURE_SET returns true.
     */
    public Boolean hasAccess(DataChange dc, Level atLevel) {
        // STRUCTURE_SET passes at any requested level.
        if (dc.type == DataChange.DataChangeType.STRUCTURE_SET)
            return true;
        return hasAccess(dc.id(), atLevel);
    }

    /**
     * Convenience wrapper for read access
     * @param dc A data change, which includes a target ElementID
     * @return True if the requested entity has a matching permission.
     *  For system property IDs it returns the permission level on the vertex, for all
     *  others it returns the permission on the entity.
     */
    public Boolean visible(DataChange dc) { return hasAccess(dc,Level.READ); }

    @Override
    public boolean contains(ElementID id) {
        return wgraph.contains(id);
    }

    @Override
    public void put(ElementID e, Level value) {
        // Elements outside the graph and null levels are ignored. A level is only raised, never
        // lowered, so repeated entries from AccessIterator settle at their highest.
        if (!contains(e) || value == null) return;
        if (Level.cmp( get(e),  value) < 0)
            levels.put(e,value);
    }

    @Override
    public Level get(ElementID e) {
        return levels.get(e);
    }
}
