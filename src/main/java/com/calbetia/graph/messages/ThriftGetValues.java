/*
 * Resolves a list of element IDs against the worker's graph and converts each to a Thrift value,
 * keeping one output per input in the same order. get maps an ID to a vertex, a property, or the
 * first outgoing edge with a label. getProp chooses between computed and stored properties.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.ComputedProperty;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.thrift.Value;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class ThriftGetValues extends ThriftOp {
	public List<ElementID> ids;
	public Boolean requireComputation;
	public List<Value> values;

	public ThriftGetValues(Context context, List<ElementID> ids, Boolean requireComputation) {
		super(context);
		this.ids = ids;
		values = null;
		this.requireComputation = requireComputation;
	}

	@Override
	protected void op(Worker w) throws Exception {
		TraversableGraph g = w.graph();
		List<Element> elements = ids.stream().map(e -> get(g, e)).collect(Collectors.toList());
		values = elements.stream().map(ThriftTypeConversions::valueOfElement).collect(Collectors.toList());
	}

	Element get(TraversableGraph g, ElementID id) {
		// "@missing" and vertex IDs absent from the graph yield a null element instead of an
		// exception, so each ID keeps its position in the list.
		if(id.vertexID.equals("@missing")) return null;
		TraversableVertex tv = g.getVertex(id.vertexID);
		if(tv == null) return null;

		if(id.propertyName != null) {
			return getProp(tv, id.propertyName);
		}
		else if(id.edgeLabel != null) {
			// Only the first outgoing edge with the label is used; any others are ignored.
			Iterator<Edge> es = tv.edges(Direction.OUT, id.edgeLabel);
			if(es.hasNext()) {
				return es.next();
			}
			else {
				return null;
			}
		}
		else {
			return tv;
		}
	}

	Element getProp(TraversableVertex tv, String propertyName) {
		// A computed value is returned only when the vertex yields a ComputedProperty; otherwise
		// it falls back to the stored property.
		if(requireComputation) {
			VertexProperty vp = tv.computedProperty(propertyName);
			if(vp instanceof ComputedProperty) {
				return vp;
			}
		}
		return tv.property(propertyName);
	}
}
