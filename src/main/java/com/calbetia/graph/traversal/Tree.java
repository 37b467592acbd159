package com.calbetia.graph.traversal;

import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.TraversalStep;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tree represents a parse tree for a TraversalQuery. It can navigate the query tree, add
 * headers, and mutate the underlying [[StructuredQuery]]
 */
public class Tree {
    public String label;
    public final StructuredQuery query;

    /**
     * Position sets the sort rank in outputSorter; a later index sorts earlier.
     */
    public static List<String> propOrder = Arrays.asList("@display", "@id", "@edge");

    public static int outputSorter(TraversalOutput o1, TraversalOutput o2) {
        if (!o1.stepLabel.equals(o2.stepLabel)) {
            return 0;
        }

        int c = -1 * Integer.compare(propOrder.indexOf(o1.propertyName), propOrder.indexOf(o2.propertyName));
        if (c == 0) {
            c = o1.propertyName.compareTo(o2.propertyName);
        }
        return c;
    }

    /**
     * builds a Tree starting at the query source
     */
    public Tree(StructuredQuery query) {
        this.label = query.getSourceName();
        this.query = query;
    }

    /**
     * builds a Tree starting at the query argument labled `label`
     */
    public Tree(String label, StructuredQuery query) {
        this.label = label;
        this.query = query;
    }

    /**
     * @return true if this Tree node is the starting Node of the query
     */
    public boolean isSource() {
        return this.label.equals(this.query.sourceName);
    }

    /**
     * only valid when isSource is false?
     * @return this Tree's step in the query
     */
    public TraversalStep step() {
        // Null when no step has this label, as for the source node.
        return this.query.steps.get(this.label);
    }

    /**
     * @return the vertex type constraint from the query, or "*" if no constraint
     */
    public String vertexType() {
        // Precedence: the source step's type, then "Person" for a "me" source, then the source
        // type, else "*".
        if (this.isSource()) {
            if (this.query.isSetSourceStep()) {
                return this.query.sourceStep.vertexType;
            }
            if (this.query.source.isSetMe()) {
                return "Person"; // XXX need to know the specific class you're querying to me
            }
            return this.query.source.isSetType() ? this.query.source.getType() : "*";
        }
        return this.step().vertexType;
    }

    /**
     * @return name of one-ago reference to this node
     */
    public String source() {
        return this.isSource() ? "" : this.step().sourceStep;
    }

    /**
     * @return name of label for edge one-ago reference to this node, or "" if startingPlace
     */
    public String edgeLabel() {
        return this.isSource() ? "" : this.step().edgeLabel;
    }

    /**
     * @return false if kith are incoming edges, true otherwise (even for source)
     */
    public boolean outgoing() {
        // The source always counts as outgoing.
        return this.isSource() ? true : !this.step().reversed;
    }

    /**
     * @return a stream of trees descending from this node
     */
    public Stream<Tree> children() {
        // Builds new Tree nodes on each call, all sharing this query.
        return this.query.steps.entrySet().stream()
            .filter(e -> e.getValue().sourceStep.equals(this.label))
            .map(e -> new Tree(e.getKey(), this.query));
    }

    /**
     * @return stream of attached Query Outputs
     */
    public Stream<TraversalOutput> outputs() {
        List<TraversalOutput> to = this.query.outputs;
        return to.stream()
            .filter(t -> t.stepLabel.equals(this.label))
            .sorted(Tree::outputSorter);
    }

    /**
     * Adds TraversalOutputs for the node and, optionally, all children
     * @example query > Step1 > Step2
     * t = new Tree(query)
     * t.addOutputs(rec, prop) => TraversalOutput(query, prop, query.prop)
     * t.children().findFirst().addOutputs(rec, prop) => TraversalOutput(Step1, prop, Step1.prop)
     * if(rec) t.children().findFirst().first().addOutputs(rec, prop) => TraversalOutput(Step2, prop, Step2.prop)
     * if(rec) t.all() should find all three above
     * @param recurse whether or not to add the output to all children of this node
     * @param properties TraversalOutput property names to add
     */
    public void addOutputs(boolean recurse, String... properties) {
        // Existing names are read once, so properties already output for this node are not added
        // again.
        Set<String> props = this.outputs().map(t -> t.propertyName).collect(Collectors.toSet());
        for (String prop : properties) {
            if (!props.contains(prop)) {
                // An empty edge label, as on the source, has no edge to output.
                if (prop.equals("@edge") && this.edgeLabel().isEmpty()) {
                    // don't add ediges for starting points
                    continue;
                }
                // Appends to the shared query's outputs, e.g. Step1 with "@id" gives expression
                // "Step1.@id".
                this.query.outputs.add(new TraversalOutput(this.label, prop, this.label + "." + prop));
            }
        }
        if (recurse) {
            this.children().forEach(t -> t.addOutputs(true, properties));
        }
    }

    /**
     * @return a stream containing all nodes, recursive, in no particular order
     */
    public Stream<Tree> all() {
        // Pre-order: this node, then each child's subtree.
        Stream<Tree> out = Stream.of(this);
        Stream<Tree> cfm = this.children().flatMap(Tree::all);
        return Stream.concat(out, cfm);
    }

    public Stream<Tree> allNodesInQueryOrder() {
        Stream<Tree> out = Stream.of(this);
        // Children with fewer leaves come first; ties keep children() order.
        Stream<Tree> cfm = this.children()
            .sorted((t1, t2) -> Integer.compare(t1.leaves(), t2.leaves()))
            .flatMap(Tree::allNodesInQueryOrder);
        return Stream.concat(out, cfm);
    }

    /**
     * @return a stream containing all outputs, rec, in no particular order
     */
    public Stream<TraversalOutput> allOutputs() {
        // This node's sorted outputs precede its descendants'.
        Stream<TraversalOutput> o = this.outputs();
        Stream<TraversalOutput> m = this.children().flatMap(Tree::allOutputs);
        return Stream.concat(o, m);
    }

    /**
     * @return a stream containing all headers, rec, in no particular order
     */
    public Stream<Header> allHeaders() {
        Stream<TraversalOutput> o = this.allOutputs();
        return o.map(to -> Header.forOutput(to, this.query));
    }

    /**
     * @return an optional to the step if it exists, or an empty optional
     */
    public Optional<Tree> getStep(String stepLabel) {
        // First match in pre-order, or empty.
        return this.all().filter(t -> stepLabel.equals(t.label)).findFirst();
    }

    /**
     * @return an optional step corresponding to the TraversalOutput, or an empty optional
     */
    public Optional<Tree> getStep(Integer outputIndex) {
        // An index outside outputs gives an empty Optional instead of throwing.
        try {
            String sl = this.query.outputs.get(outputIndex).stepLabel;
            return this.getStep(sl);
        }
        catch (IndexOutOfBoundsException e) {
            return Optional.empty();
        }
    }

    /**
     * @return the number of leaves (cuttable branches) in a tree, defined as a node with no children
     */
    public int leaves() {
        // A childless node counts as one leaf. Example: children A (leaf) and B (two leaves) give
        // 3.
        if (!this.children().findFirst().isPresent()) {
            return 1;
        }
        return this.children().mapToInt(Tree::leaves).sum();
    }

    /**
     * @return ordered list of all labels in the tree
     */
    public List<String> allLabels() {
        return this.all().map(t -> t.label).collect(Collectors.toList());
    }

    private Header findHeader(StructuredQuery sq, String stepName, String propertyName) {
        // Index of the first output matching both step and property, or null.
        for (int i = 0; i < sq.outputs.size(); ++i) {
            TraversalOutput h = sq.outputs.get(i);
            if (h.stepLabel.equals(stepName) && h.propertyName.equals(propertyName)) {
                return Header.forOutput(i, sq);
            }
        }
        return null;
    }

    /**
     * Adds outputs to the whole tree, mutating the query, then returns every header, user
     * properties included.
     */
    public List<Header> headersWithIds(boolean display) {
        if (display) {
            this.addOutputs(true, "@id", "@display");
        } else {
            this.addOutputs(true, "@id");
        }

        return this.allHeaders().collect(Collectors.toList());
    }

    public List<Header> queryHeaders(boolean includeDisplayName, boolean withUserProps) {
        if (includeDisplayName) {
            this.addOutputs(true, "@id", "@display", "@edge");
        } else {
            this.addOutputs(true, "@id", "@edge");
        }

        // Header order follows allNodesInQueryOrder rather than outputs order.
        Stream<TraversalOutput> stream = this.allNodesInQueryOrder().flatMap(Tree::outputs);
        if (!withUserProps) {
            // Without user properties only "@"-prefixed outputs remain.
            stream = stream.filter(to -> to.propertyName.startsWith("@"));
        }
        return stream.map(to -> Header.forOutput(to, this.query)).collect(Collectors.toList());
    }

    /**
     * Example: outgoing "a - knows -> b", incoming "a <- knows - b".
     */
    String edgeTitle() {
        if (isSource()) return "|> " + label;
        if (outgoing()) {
            return String.format("%s - %s -> %s", source(), edgeLabel(), label);
        }
        return String.format("%s <- %s - %s", source(), edgeLabel(), label);
    }
}
