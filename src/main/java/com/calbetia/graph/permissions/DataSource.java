package com.calbetia.graph.permissions;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.traversal.Header;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.javatuples.Pair;

/**
 * Captures the cascading permissions included in a traversal (report).
 */
public class DataSource {

	/**
	 * The traversal described for this source.
	 */
	protected Report report;

	/**
	 * Columns involved in the traversal, sorted by increasing
	 * permission.
	 */
	protected List<Header> columns;

	/**
	 * Permissions induced by the traversal at each step in the tags namespace.
	 */
	protected Map<String,StepAccess> steps;

	/**
	 * Steps that include edges that might have to be protected.
	 */
	protected List<StepAccess> edgeAccess;

	/**
	 * Steps that include vertices that might have to be protected.
	 */
	protected List<StepAccess> vertexAccess;


	/**
	 * Provide simple level access for all the properties in a header.
	 * @param rc A column description that may include properties
	 * @return levels induced by this column.  If rc is an edge or
	 * vertex reference, does not set a value, else map {rc.propertyName :
	 * rc.permissionLevel}.
	 */
	protected static Map<String, Level> buildPropsAccess(Header rc) {
		// Vertex and edge reference columns add no property entry, so the map is empty for them.
		Map<String,Level> props = new HashMap<>();
		if (!rc.isEdgeReference() && !rc.isVertexReference())
			props.put(rc.propertyName(), rc.permissionLevel());
		return props;
	}

	/**
	 * Combines access level maps.
	 * @param start Initial level map, states are maintained.
	 * @param with New level map, levels combine with start where they
	 *             match.
	 * @return New level map containing the property of start and with,
	 * with level being the max of the two maps.
	 */
	protected static Map<String, Level> addPropsAccess(Map<String,Level> start, Map<String, Level> with) {
		// Returns a new map and leaves both inputs unchanged. Example: start {a:READ}, with
		// {a:EDIT, b:READ} gives {a:EDIT, b:READ}.
		Map<String,Level> props = new HashMap<>();
		props.putAll(start);
		with.forEach( (k,v) -> props.put(k, v.max(start.getOrDefault(k, Level.NO_ACCESS))));
		return props;
	}

	/**
	 * States that must be maintained around a step to induce permissions.
	 */
	protected class StepAccess {
		/**
		 * Levels declared for one step label: its vertex, its edge, and per-property levels, where
		 * "*" covers every property.
		 */
		protected String name;
		protected Level vertex;
		protected Level edge;
		protected Map<String,Level> properties;

		protected StepAccess(String name, Level vertex, Level edge, Map<String,Level> properties) {
			this.name = name;
			this.vertex = vertex;
			this.edge = edge;
			this.properties = properties;
		}

		/**
		 * The higher of the "*" entry and the named entry. NO_ACCESS when neither is present.
		 */
		protected Level propertyAccessLevel(String propertyName) {
			return properties.getOrDefault("*", Level.NO_ACCESS).
							max(properties.getOrDefault(propertyName, Level.NO_ACCESS));
		}

		/**
		 * An edge column keeps its full level on the edge and caps the vertex at READ. Any other
		 * column does the reverse. Example: an EDIT vertex column gives vertex EDIT and edge READ.
		 * NO_ACCESS stays NO_ACCESS under min.
		 */
		protected StepAccess(Header rc) {
			this(rc.stepLabel(),
							rc.isEdgeReference() ? rc.permissionLevel().min(Level.READ) : rc.permissionLevel(),
							rc.isEdgeReference() ? rc.permissionLevel() : rc.permissionLevel().min(Level.READ),
							buildPropsAccess(rc));
		}

		/**
		 * Combines two accesses for the same step.  Returns null when the names differ, which
		 * represents requiring two different vertices at one step.
		 */
		protected StepAccess and(StepAccess other) {
			// A null other is the first column seen for this step.
			if (other == null) return this;
			if (!name.equals(other.name)) return null;
			return new StepAccess(name, vertex.max(other.vertex), edge.max(other.edge),
							addPropsAccess(properties, other.properties));
		}
	}

	/**
	 * Construct with a starting level
	 * @param level Column permissions of report are set from this value.
	 * @param report Traversal description
	 */
	protected DataSource(Level level, Report report) {
		this.report = report;
		// Applied before the headers are copied, so the sort and step levels below use the
		// permissions set from level.
		this.report.setColumnPermissions(level);
		columns = new ArrayList<>();
		columns.addAll(report.headers);
		// Merging takes maxima, so column order does not change the merged step levels.
		columns.sort( (o1,o2) -> o1.permission().compareTo(o2.permission()));

		// Accumulate steps
		steps = new HashMap<>();
		for (Header rc : columns) {
			StepAccess sa = new StepAccess(rc);
			// Columns sharing a step label fold into one StepAccess.
			steps.put(sa.name, sa.and(steps.get(sa.name)));
		}

		// Rank steps for access traversal - inverts the default natural order
		edgeAccess = steps.values().stream()
						.filter( sa -> !sa.name.equals(report.traversal.start.label))
						.filter( sa -> sa.edge.atLeast(Level.READ))
						.collect(Collectors.toList());
		// Descending order (ADMIN before READ) lets the accessLevel loops return the highest
		// matching level first.
		edgeAccess.sort( (sa, other) -> -1*sa.edge.compareTo(other.edge));
		// Steps whose vertex level is below READ are left out, so they can never grant vertex
		// access.
		vertexAccess = steps.values().stream()
						.filter( sa -> sa.vertex.atLeast(Level.READ))
						.collect(Collectors.toList());
		vertexAccess.sort( (sa, other) -> -1*sa.vertex.compareTo(other.vertex));
	}

	/**
	 * @param l Access level to compare to
	 * @return True when this source has at least one column that makes it
	 * accessible at level l.
	 */
	protected Boolean atLevel(Level l) {
		// A single header at or above l is enough.
		for (Header c : report.headers)
			if (c.permissionLevel().atLeast(l)) return true;
		return false;
	}

	/**
	 * @param v A vertex
	 * @return True when this source claims report's traversal has some
	 * instance starting at v.
	 */
	protected Boolean canStartAt(Vertex v) {
		return report.traversal.canStartAt(v);
	}

	/**
	 * Compute access for a property name
	 * @param propName A property name
	 * @return List of key-level pairs (highest to lowest) where a claim
	 * of access is made for propName.  Key is the name of a step in the
	 * traversal.
	 */
	protected List<Pair<String,Level>> propertyAccess(String propName) {
		// Steps with no claim (NO_ACCESS) are dropped. The rest are sorted highest first.
		List<Pair<String,Level>> l = steps.values().stream()
						.map( sa -> Pair.with(sa.name, sa.propertyAccessLevel(propName)))
						.filter( p -> Level.cmp(p.getValue1(), Level.NO_ACCESS) > 0)
						.collect(Collectors.toList());
		l.sort( (first,second) -> -1*first.getValue1().compareTo(second.getValue1()));
		return l;
	}

	/**
	 * @param e An element
	 * @return The access level for e in this traversal.  We restrict read
	 * and above to vertices that may connect.
	 */
	protected Level accessLevel(Element e) {
		// The different cases are kept apart because it may be relevant to consider
		// what access permissions even exist in the traversal in the context of changes that add elements.
		if (e instanceof VertexProperty) {
			VertexProperty vp = (VertexProperty)e;
			// The first matching step is the highest claim.
			for (Pair<String,Level> sa : propertyAccess(vp.key())) {
				// Property path matches are not refined: we only check that the
				// property's vertex matches at the step
				if (report.traversal.matchesAt(vp.element(), sa.getValue0()))
					return sa.getValue1();
			}
		}
		else if (e instanceof Vertex) {
			Vertex v = (Vertex)e;
			for (StepAccess sa : vertexAccess) {
				if (report.traversal.matchesAt(v,sa.name))
					return sa.vertex;
			}
		}
		else if (e instanceof Edge) {
			Edge ed = (Edge)e;
			Vertex s = ed.outVertex();
			Vertex t = ed.inVertex();
			for (StepAccess sa : edgeAccess) {
				// Matched by endpoints and label at the step, not by edge identity.
				if (report.traversal.matchesEdgeEndingAt(s,e.label(),t,sa.name))
					return sa.edge;
			}
		}
		// Other element kinds, or no matching step, get NO_ACCESS.
		return Level.NO_ACCESS;
	}

	/**
	 * Find all the edge patterns where this traversal uses an edge with
	 * a particular label.
	 * @param label An edge label
	 * @return All triples (source,label,target) in this traversal's
	 * structure where the edge has the indicated label.
	 */
	private Set<Triple> edgesWithLabel(String label) {
		return report.traversal.edgeStructure().stream()
						.filter( t -> t.label.equals(label))
						.collect(Collectors.toSet());
	}

	/**
	 * Determine whether addition of an edge with a given label spans
	 * steps bounded by an edge in the traversal.
	 * @param source Source of a new edge
	 * @param label Label of a new edge
	 * @param target Target of a new edge
	 * @return true iff the source or the target of some edge with this label
	 * in the traversal matches the corresponding argument.
	 */
	protected Boolean spansEdge(Vertex source, String label, Vertex target) {
		for (Triple t : edgesWithLabel(label)) {
			// One endpoint matching its side is enough. Both need not match.
			if (!report.traversal.matchesAt(source,t.source) && !report.traversal.matchesAt(target,t.target)) continue;

			return true;
		}
		return false;
	}

	/**
	 * Determine whether it is even possible to create a vertex with a given type using
	 * this traversal.  For the purpose of this algorithm, a vertex is so-equipped if it
	 * has an expression on @type whose possible values include a suggested refinement
	 * state.  It will be created if it has access permissions and does not already exist
	 * in the state graph.
	 * @param type A label suggesting a refinement state for a vertex
	 * @return True iff a step with create access or higher may have the given type.
	 */
	protected Boolean createsType(String type) {
		Map<String,Set<String>> map = report.traversal.typeStructure();
		for (StepAccess se : vertexAccess) {
			// Only vertex steps at CREATE or above whose type set contains type count.
			if (se.vertex.atLeast(Level.CREATE) && map.containsKey(se.name) && map.get(se.name).contains(type))
				return true;
		}
		return false;
	}

	/**
	 * Find access level of an edge construction not necessarily in the graph or traversal.
	 * @param from Source of an edge
	 * @param label Label of an edge
	 * @param to Target of an edge
	 * @return What kind of access is appropriate to bestow on the source who is attempting to
	 * access from - label - to.
	 */
	protected Level accessLevel(Vertex from, String label, Vertex to) {
		// Try to get the edge in the graph and get its level using the regular getter
		Edge e = GraphFunctions.getEdgeBetween(from,to,label);
		// An edge already in the graph uses the same rule as accessLevel(Element).
		if (e != null)
			return accessLevel(e);

		// Otherwise refer to steps that involve edges and do a matches() check to determine access
		for (StepAccess sa : edgeAccess) {
			// This step will either use label or * as for its edge
			Step s = report.traversal.continuation.steps.get(sa.name);
			if (s.matchesEdge(label)) {
				// Find the source of the edge depending on the step's direction
				Vertex sourceV = s.outgoing ? from : to;
				if (report.traversal.matchesAt(sourceV, s.source))
					return sa.edge; // This is an edge check so return the edge level
			}
		}

		// Default
		return Level.NO_ACCESS;
	}

	/**
	 * Here to support mutations.  These are often performed using GraphChanges messages that have
	 * optimization methods (set, increment, etc.), which translate into property mutations.
	 * @param vertex A vertex
	 * @param propertyName A property to mutate
	 * @return Whether permissions on the data source support create+ access to property
	 */
	protected boolean createsProperty(Vertex vertex, String propertyName) {
		// Look for the highest permission
		for (Pair<String,Level> sa : propertyAccess(propertyName)) {
			// propertyAccess is sorted highest first. Once an entry is below CREATE, none after it
			// can reach CREATE, so the search stops.
			if (sa.getValue1().atLeast(Level.CREATE)) {
				if (this.report.traversal.matchesAt(vertex,sa.getValue0()))
					return true;
			}
			else return false;
		}
		return false;
	}
}
