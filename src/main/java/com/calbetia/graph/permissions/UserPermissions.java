/*
 * Answers permission questions for one user by combining a base graph with a PermissionOverlay
 * that holds the user vertex, the user's data sources and a level for each element it knows. The
 * constructor builds a GraphView over the base graph that shows only ids the overlay marks
 * visible, and traversals run over that view. Change checks branch on the DataChange type.
 * Elements that already exist are judged through the overlay, while new vertices, new edges and
 * properties outside the overlay are judged by asking the data sources through any.
 */
package com.calbetia.graph.permissions;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.GraphView;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class UserPermissions {
    private TraversableGraph base;
    protected TraversableGraph view;
    protected PermissionOverlay overlay;
    protected Map<String, DataSource> sources;

    protected String userVertexId;


    public final String userId;
    Vertex user;

    public UserPermissions(TraversableGraph graph, PermissionOverlay overlay) {
        this.user = overlay.userVertex;
        this.userId = GraphFunctions.propAsString(user, "@uid");
        this.sources = overlay.sources;
        this.base = graph;
        this.overlay = overlay;
        this.userVertexId = GraphFunctions.guid(user);

        // The predicate calls overlay.visible on each id check rather than copying its result
        // here.
        this.view = new GraphView(graph, id -> overlay.visible(id));
    }

    /*
     * Perform a traversal
     */
    public List<Map<String, Object>> traversal(String warg) throws Exception
    {
        // The warg text becomes a Report bound to the filtered view and this user's uid, so the
        // traversal walks the view, not the base graph.
        Report r = WargTranslations.toReport(warg)
                                   .init(view, userId);
        return r.list();
    }

    public String userId() { return userId; }

    public TraversableGraph view() { return view; }

    public Boolean	isAdmin()
    {
        return false;
    }

    public Boolean isAccessChange(DataChange dc)
    {
        switch (dc.type)
        {
            // changes to your own permissions
            case VERTEX_DELETE:
                // Deleting the user vertex or any vertex registered as one of the user's data
                // sources alters what the user may access.
                return dc.vertexId.equals(userVertexId) || this.sources.containsKey(dc.vertexId);
            case EDGE_CREATE:
            case EDGE_DELETE:
                // Only edges on the user vertex whose label is a permission label count; other
                // edges never change access here.
                return dc.vertexId.equals(userVertexId) && PermissionUtilities.isPermissionEdge(dc.edgeLabel);
            case PROPERTY_SET: // changes to the role or source query
                // On the user vertex only "@role" matters; on a source vertex only "warg", the
                // source's query; any other vertex never counts.
                if (dc.vertexId.equals(userVertexId))
                {
                    return dc.propertyName.equals("@role");
                } else if (this.sources.containsKey(dc.vertexId))
                {
                    return dc.propertyName.equals("warg");
                } else return false;

            default:
                return false;
        } // switch
    }

    /*
    Check if a user can see a change
     */
    public Boolean canSeeChange(DataChange dc)
    {
        switch (dc.type)
        {
            case VERTEX_DELETE:
            case PROPERTY_SET:
                return overlay.visible(dc.id());
            case VERTEX_CREATE:
                // A new vertex is not in the overlay yet, so it is wrapped from its value map and
                // shown if any data source could start a traversal at it.
                TraversableVertex wv = new TraversableVertex(dc.valueMap());
                return any(ds -> ds.canStartAt(wv));
            case EDGE_CREATE:
                // A new edge is shown only if some source grants at least READ on its endpoints
                // and label.
                return newEdgeAccess(Level.READ, dc.id());
            case EDGE_DELETE:
                return overlay.visible(dc.id());
            case STRUCTURE_SET:
                return true;
        } // switch
        return false;
    }

    /*
    Check if a user can make a change
     */
    public Boolean canMakeChange(DataChange dc)
    {

        switch (dc.type)
        {
            case VERTEX_CREATE:
                // A value map without "@type" is checked as "@untyped".
                String type = (String) dc.valueMap().getOrDefault("@type", "@untyped");
                return any(ds -> ds.createsType(type));
            case VERTEX_DELETE:
                return overlay.hasAccess(dc.id(), Level.EDIT);
            case PROPERTY_SET:
                if (overlay.hasAccess(dc.id(), Level.EDIT))
                    return true;
                else
                {
                    // Without EDIT, a property may still be set on a vertex that exists in the
                    // base graph but is absent from the overlay, if a source allows creating that
                    // property there; a vertex the overlay holds below EDIT is refused.
                    if (!overlay.contains(dc.id()) && base.getVertex(dc.vertexId) != null)
                        // allowed to create this property on them
                        return any(ds -> ds.createsProperty(base.getVertex(dc.vertexId), dc.propertyName));
                    else return false;
                }
            case EDGE_CREATE:
                return newEdgeAccess(Level.CREATE, dc.id());
            case EDGE_DELETE:
                return overlay.hasAccess(dc.id(), Level.EDIT);
            case STRUCTURE_SET:
                return false;
        } // switch
        return false;
    }

    public Boolean canSeeElement(Element e)
    {
        return canSeeElement(ElementID.forElement(e));
    }

    public Boolean canSeeElement(ElementID eid)
    {
        return overlay.visible(eid);
    }

    public Level getLevel(ElementID elemID)
    {
        return overlay.get(elemID);
    }

    /**
     * Stops at the first source that passes; with no sources the answer is false.
     */
    protected Boolean any(Function<DataSource, Boolean> test)
    {
        for (DataSource ds: sources.values())
            if (test.apply(ds))
                return true;
        return false;
    }

    protected Boolean newEdgeAccess(Level l, ElementID e)
    {
        // An id without an edge label does not describe an edge, so it is refused.
        if (e.edgeLabel == null)
            return false;

        Vertex sourceV = base.getVertex(e.vertexID);
        Vertex targetV = base.getVertex(e.edgeTargetID);


        // Endpoints are looked up in the base graph, not the view, and both must exist.
        if (sourceV == null || targetV == null)
            return false;

        return any(ds -> ds.accessLevel(sourceV, e.edgeLabel, targetV).atLeast(l));
    }
}
