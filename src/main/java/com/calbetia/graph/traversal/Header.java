/*
 * Describes one output column of a structured query: which step label it reads and which part of
 * the bound element it reads (the vertex id, the edge, one property, or all user properties). It
 * also holds the annotations that control pivoting, sorting, aggregation and value filtering.
 * forOutput resolves the edge label and vertex type from the query. elementIn and
 * objectFromElement then pull this column's value out of a Path. match lets other code look up a
 * header by step and property reference.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.permissions.Level;
import com.calbetia.graph.thrift.DataPoint;
import com.calbetia.graph.thrift.Edge;
import com.calbetia.graph.thrift.ElementID;
import com.calbetia.graph.thrift.Permission;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.TraversalSource;
import com.calbetia.graph.thrift.TraversalStep;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class Header extends com.calbetia.graph.thrift.Header {

    /**
     * Shared with the query's output list, not copied, so annotate() and setPermission() write
     * through to that TraversalOutput.
     */
    private TraversalOutput traversalOutput;
    private String edgeLabel;
    private String vertexType;
    private String propertyName;
    /**
     * Worked out once in the constructor. If more than one grouping annotation is present, "group"
     * wins over "col", and "col" wins over "row".
     */
    private String grouping;
    private List<String> annotations;

    /**
     * A null output is replaced by a default output built from the title, which is how
     * emptyHeader() works.
     */
    public Header(String title, Integer outputIndex, List<DataPoint> conditions, TraversalOutput output, String edgeLabel, String vertexType) {
        super(title, outputIndex, conditions);

        this.outputIndex = outputIndex;
        if (output == null) {
            output = new TraversalOutput("", "", title);
        }
        this.edgeLabel = edgeLabel;
        this.vertexType = vertexType;
        this.traversalOutput = output;
        // Normalises the property name: an empty name becomes "@id" (the vertex itself), and
        // "@edgeLabel" becomes "@edge". All the is*Reference tests use this normalised field, not
        // the raw one on the output.
        if (this.traversalOutput.propertyName.length() == 0) {
            this.propertyName = "@id";
        } else if (this.traversalOutput.propertyName.equals("@edgeLabel")) {
            this.propertyName = "@edge";
        } else {
            this.propertyName = this.traversalOutput.propertyName;
        }
        this.annotations = new ArrayList<>();
        if (this.traversalOutput.isSetAnnotations()) {
            this.annotations.addAll(this.traversalOutput.annotations);
        }
        this.grouping = "";
        if (annotations.contains("group")) {
            this.grouping = "group";
        } else if (annotations.contains("col")) {
            this.grouping = "col";
        } else if (annotations.contains("row")) {
            this.grouping = "row";
        }

        // Ensures the map exists so that aggregation() and filter() can read it without a null
        // check on the map.
        if (this.traversalOutput.annotationValues == null) {
            this.traversalOutput.annotationValues = new HashMap<>();
        }
    }

    /**
     * Gets its edge label and vertex type either from the query source, when the output names the
     * source step, or from the named step. Any other step label throws.
     */
    public static Header forOutput(Integer outputIndex, StructuredQuery sq) throws IndexOutOfBoundsException {
        TraversalOutput out = sq.outputs.get(outputIndex);
        String edgeLabel;
        String vertexType;
        if (out.stepLabel.equals(sq.sourceName)) {
            edgeLabel = "";
            vertexType = Header.sourceVertexType(sq);
        } else if (sq.steps.containsKey(out.stepLabel)) {
            TraversalStep step = sq.steps.get(out.stepLabel);
            edgeLabel = step.edgeLabel;
            vertexType = step.vertexType;
        } else {
            throw new IndexOutOfBoundsException("Step referenced by this output is not in query");
        }
        return new Header(out.title, outputIndex, new ArrayList<>(), out, edgeLabel, vertexType);
    }

    public static Header forOutput(TraversalOutput to, StructuredQuery sq) throws IndexOutOfBoundsException {
        // If the output is not in the list, indexOf gives -1, and the get in the other overload
        // throws IndexOutOfBoundsException.
        return Header.forOutput(sq.outputs.indexOf(to), sq);
    }

    public Header(Header h) {
        this(h.title, h.outputIndex, h.conditions, h.traversalOutput, h.edgeLabel(), h.vertexType());
    }

    /**
     * A source with neither a chain nor ids is typed directly: "Person" when it is the "me"
     * source, otherwise its declared type. Chained or id sources take their type from the source
     * step when one is set, and fall back to "*" otherwise.
     */
    public static String sourceVertexType(StructuredQuery sq) {
        TraversalSource source = sq.getSource();
        if (!source.isSetChain() && !source.isSetIds()) {
            if (source.isSetMe()) {
                return "Person";
            }
            return source.getType();
        } else if (sq.isSetSourceStep()) {
            return sq.sourceStep.vertexType;
        } else {
            return "*";
        }
    }

    public static Header emptyHeader() {
        return new Header("@missing", -1, new ArrayList<>(), null, "", "*");
    }

    public String stepLabel() {
        return traversalOutput.stepLabel;
    }

    public String propertyName() {
        return traversalOutput.propertyName;
    }

    public String vertexType() {
        return this.vertexType;
    }

    public String edgeLabel() {
        return this.edgeLabel;
    }
    public Permission permission() {
        return this.traversalOutput.isSetPermission() ? this.traversalOutput.permission : Permission.DEFAULT;
    }

    public void setPermission(Permission p) {
        this.traversalOutput.permission = p;
    }

    public Level permissionLevel() {
        return Level.fromThrift(this.permission());
    }

    public String pivot() {
        return this.grouping;
    }

    /**
     * Pivot columns come before all others (group -3, row -2, col -1). Every other column keeps
     * its output index, which is never below 0 for outputs found in the query.
     */
    public Integer layoutOrder() {
        switch (this.pivot()) {
        case "group":
            return -3;
        case "row":
            return -2;
        case "col":
            return -1;
        default:
            return this.outputIndex;
        }
    }

    /**
     * A wildcard id shaped like this header. A named property reference keeps its property name, a
     * wildcard property uses "*", and an edge reference gets an all-wildcard edge. A plain vertex
     * reference is left as just "*".
     */
    public ElementID genericId() {
        ElementID eid = new ElementID("*");
        if (isPropertyReference()) {
            eid.propertyName = this.propertyName;
        } else if (isWildcardPropertyReference()) {
            eid.propertyName = "*";
        } else if (isEdgeReference()) {
            eid.edge = new Edge("*", "*");
        }
        return eid;
    }


    public String sorting() {
        if (this.annotations.contains("asc")) {
            return "asc";
        } else if (this.annotations.contains("desc")) {
            return "desc";
        } else {
            return "";
        }
    }

    /**
     * Sorting rank: group -4, col -3, row -2, then any column marked asc or desc at -1. Unsorted
     * columns keep their output index. Note that col and row swap places compared with
     * layoutOrder.
     */
    public Integer sortingOrder() {
        switch (this.pivot()) {
        case "group":
            return -4;
        case "col":
            return -3;
        case "row":
            return -2;
        default:
            return this.sorting().equals("") ? this.outputIndex : -1;
        }
    }

    /**
     * The first matching annotation, in the order written here, decides the operation. Only the
     * two join kinds carry arguments, taken from the annotation values under their own tag; all
     * others get null arguments.
     */
    public AggregationOperation aggregation() {
        AggregationOperation ag;
        List<Value> args = null;
        if (this.annotations.contains("sum")) {
            ag = AggregationOperation.SUM;
        } else if (this.annotations.contains("avg")) {
            ag = AggregationOperation.AVERAGE;
        } else if (this.annotations.contains("count")) {
            ag = AggregationOperation.COUNT;
        } else if (this.annotations.contains("count_uniq")) {
            ag = AggregationOperation.COUNT_UNIQUE;
        } else if (this.annotations.contains("join")) {
            ag = AggregationOperation.STRING_JOIN;
            args = this.traversalOutput.annotationValues.get("join");
        } else if (this.annotations.contains("join_unique")) {
            ag = AggregationOperation.JOIN_UNIQUE;
            args = this.traversalOutput.annotationValues.get("join_unique");
        } else if (this.annotations.contains("exists")) {
            ag = AggregationOperation.EXISTS;
        } else {
            ag = AggregationOperation.NONE;
        }
        ag.setArguments(args);
        return ag;
    }

    // add annotation if not present already
    public void annotate(String tag, List<Value> values) {
        // Only the first annotate call for a given tag stores values. A later call with the same
        // tag is ignored entirely, even if it passes different values.
        if (!this.annotations.contains(tag)) {
            this.annotations.add(tag);
            if (values != null) {
                if (!this.traversalOutput.isSetAnnotationValues()) {
                    this.traversalOutput.annotationValues = new HashMap<>();
                }
                this.traversalOutput.annotationValues.put(tag, values);
            }
        }
    }

    public boolean isEdgeReference() {
        return this.propertyName.equals("@edge");
    }

    public boolean isVertexReference() {
        return this.propertyName.equals("@id");
    }

    public boolean isWildcardPropertyReference() {
        return this.propertyName.equals("*");
    }

    public boolean isPropertyReference() {
        return !this.isVertexReference() && !this.isEdgeReference() && !this.isWildcardPropertyReference();
    }

    public static boolean isPropertyReference(String propertyName) {
        return !propertyName.equals("@edge") && !propertyName.equals("@id") && !propertyName.equals("*");
    }
    
    /**
     * A "filter" annotation value holds the list of accepted values. The path passes only if this
     * column's value, read the same way as for output, is in that list. A path without the step
     * yields a missing value, which passes only if the list contains an equal one. With no filter,
     * every path passes.
     */
    public boolean filter(Path p) {
        if (this.traversalOutput.isSetAnnotationValues() && this.traversalOutput.annotationValues.containsKey("filter")) {
            return this.traversalOutput.annotationValues.get("filter").contains(valueFromElement(elementIn(p)));
        }
        return true;
    }

    /**
     * For example, step "friend" with property "age" gives "friend.age", while a vertex reference
     * gives just "friend".
     */
    public String varName() {
        if (this.propertyName.equals("@id")) {
            return this.traversalOutput.stepLabel;
        } else {
            return this.traversalOutput.stepLabel + "." + this.propertyName;
        }
    }

    /**
     * Returns the edge for edge references. For vertex and wildcard references it returns the
     * vertex itself, since objectFromElement reads all properties from it. For a named property it
     * returns the VertexProperty. It returns null when the step is unbound.
     */
    Element elementIn(Path path) {
        if (!path.has(traversalOutput.stepLabel)) {
            return null;
        }

        if (this.isEdgeReference()) {
            return path.getE(traversalOutput.stepLabel);
        }
        Vertex v = path.getV(traversalOutput.stepLabel);
        if (v == null) {
            return null;
        }

        if (this.isVertexReference() || this.isWildcardPropertyReference()) {
            return v;
        }
        return v.property(propertyName);
    }

    /**
     * The casts here depend on elementIn having produced the matching kind of element for this
     * header's reference type.
     */
    Object objectFromElement(Element e) {
        if (e == null) {
            return "@missing";
        }
        if (this.isVertexReference()) {
            return GraphFunctions.guid((Vertex) e);
        }
        if (this.isEdgeReference()) {
            // "@edge" and "@edgeLabel" both became "@edge" in the constructor; the output still
            // tells which was asked for.
            return this.traversalOutput.propertyName.equals("@edge") ? com.calbetia.graph.graph.ElementID.forElement(e).toString(): ((org.apache.tinkerpop.gremlin.structure.Edge)e).label();
        }
        if (this.isWildcardPropertyReference()) {
            // Builds the map of user properties, with "@display" passed to the isUserProperty
            // check.
            return GraphFunctions.propertiesMap((Vertex)e, (vp) -> GraphFunctions.isUserProperty(vp, "@display"));
        }
        // A named property that the vertex lacks is still a non-null VertexProperty object, but it
        // is not present, so the result is null rather than "@missing".
        VertexProperty prop = (VertexProperty)e;
        if (prop.isPresent()) {
            return prop.value();
        }
        return null;
    }

    Value valueFromElement(Element e) {
        if (e == null) {
            return Value.missing(true);
        }
        return ThriftTypeConversions.objectAsValue(objectFromElement(e));
    }

    Boolean match(String step, String prop, boolean allowWildcards) {
        if (!step.equals(this.traversalOutput.stepLabel)) {
            return false;
        }
        if (prop.equals(this.propertyName)) {
            return true;
        }
        if (this.propertyName.equals("@id") && prop.length() == 0 || this.propertyName.length() == 0 && prop.equals("@id")) {
            return true;
        }
        // With wildcards allowed, a "*" query matches any property-style header. A wildcard header
        // matches any non-empty property that does not start with "@"; for example "age" matches
        // but "@edge" does not.
        if (allowWildcards) {
            if (prop.equals("*")) {
                return this.isWildcardPropertyReference() || this.isPropertyReference();
            } else if (this.isWildcardPropertyReference()) {
                return prop.length() > 0 && !prop.startsWith("@");
            }
        }
        return false;
    }
}
