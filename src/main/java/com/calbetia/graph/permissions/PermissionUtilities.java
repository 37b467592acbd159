package com.calbetia.graph.permissions;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.graph.Filters;
import com.calbetia.graph.graph.GraphFactory;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.traversal.EmptyIterator;
import com.calbetia.graph.traversal.MappingIterator;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.ReportVertices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.javatuples.Pair;

/**
 * Static methods for permissions decisions
 */
public class PermissionUtilities {
	/**
	 * These IDs are treated as admin without any vertex lookup.
	 */
	public static final List<String> systemUserIds = Arrays.asList("0", "-10");
	public static GraphFactory userViewFactory = new GraphFactory(Filters.currentVersionUserData());

	/**
	 * Convenience for refinement types in DataSources, etc.
	 * @param level A permissions entity label, like "reads" or "owns".
	 * @return The corresponding access level, or Level.NO_ACCESS if invalid.
	 */
	public static Level LevelFor(String level) {
		// Only the three permission edge labels map to a level. A null level throws
		// NullPointerException from the switch.
		switch (level) {
			case "reads":
				return Level.READ;
			case "edits":
				return Level.EDIT;
			case "owns":
				return Level.OWN;
			default:
				return Level.NO_ACCESS;
		}
	}

	public static Boolean isPermissionEdge(String label) {
		return LevelFor(label) != Level.NO_ACCESS;
	}

	public static String[] edgeLabelsFor(Level permission) {
		switch (permission) {
			case OWN:
				return new String[]{"owns"};
			case EDIT:
				return new String[]{"owns", "edits"};
			case READ:
				return new String[]{"reads", "edits", "owns"};
			case DEFAULT:
			default:
				return new String[]{"@forbidden"};
		}
	}

	/**
	 * @param uid A user ID
	 * @param graph A graph that contains the user
	 * @param level A level for which to collect contents
	 * @return The contents of <em>graph</em> accessible to the user at level, or null if the user is missing
	 */
	public static TraversableGraph contentsFor(String uid, TraversableGraph graph, Level level) {
		// Admin users have full permissions
		if (isAdmin(uid, graph))
			return new TraversableGraph(userViewFactory.fromGraph(graph));

		// Permissions are based on moving throughout the network and maintaining traversal
		// state.  We therefore explore everything accessible and build a new graph.
		WGraph gc = WGraph.newGraph(graph.structure());
		// Looked up after the admin check, so system IDs get a full view without a Person vertex.
		// Anyone else without one gets null.
		Vertex user = user(uid, graph);
		if (user == null) {
			ActorSystemContainer.logWarning("Permissions", "Graph contents requested for missing user: " + uid);
			return null;
		}

		Iterator<Report> reports = reports(uid, graph, level);
		while (reports.hasNext()) {
			Report report = reports.next();
			// withChanges returns the merged graph, so gc must be reassigned. Each report's view
			// adds to the previous ones.
			gc = gc.withChanges(userViewFactory.fromSource( report, graph).asChanges());
		}
		return new TraversableGraph(gc);
	}

	/**
	 * @param uid A user ID
	 * @return The user vertex in <em>graph</em> with the indicated ID
	 */
	public static Vertex user(String uid, Graph graph) {
		// Both @uid and @type Person must match. The first such vertex is used.
		return GraphFunctions.firstValue(graph.traversal().V()
						.has("@uid", uid)
						.has("@type", "Person")
		);
	}

	/** Convenience wrapper for starting to list the data sources for a user.
	* @param uid A user ID
	* @param g A graph that contains (or will contain) the current user.
	* @param level A level for which to construct the report.
	* @return An iterator for the requested data source vertices. */
	public static Iterator<Vertex> dataSourcesFor(String uid, Graph g, Level level) {
		Vertex from = user(uid, g);
		return (from == null) ?
						new EmptyIterator<>() :
						new MappingIterator<>(
										// Get permission edge out of user
										from.edges(Direction.OUT, edgeLabelsFor(level)),
										e -> {
											Vertex r = e.inVertex();
											// Targets of other types map to null.
											if (GraphFunctions.typeOf(r).equals("DataSource"))
												return r;
											return null;
										}
						)
						;
	}

	/** Convenience wrapper for constructing reports from a user.
	 * @param uid A user ID
	 * @param g A graph that contains (or will contain) the current user.
	 * @param level A level for which to construct the report.
	 * @return An iterator over the built-in permissions reports followed by the user's data source reports.
	 */
	public static Iterator<Report> reports(String uid, Graph g, Level level) {
		Iterator<Report> userReports = new MappingIterator<>(
						// Get Data Source vertices
						dataSourcesFor(uid, g, level),
						// Map to Report from vertices
						r -> {
							try {
								Report rv = new Report(ReportVertices.decodeSource(r));
								rv.init(g, uid);
								return rv;
							} catch (Exception exp) {
								// A source that fails to decode or init is logged and maps to
								// null.
								ActorSystemContainer.logError("Data source expansion for permissions", exp);
								return null;
							}
						}
		);
		// Append built-in permissions reports
		return IteratorUtils.chainedIterator(BuiltInQueries.reports(uid,g, level).iterator(), userReports);
	}

	public static Boolean isAdmin(String userId, Graph graph) {
		// System user IDs are always treated as admin
		if (systemUserIds.contains(userId)) return true;
		Vertex user = user(userId, graph);
		// The constant comes first, so a null role compares false.
		return (user != null && "admin".equals(GraphFunctions.propAsString(user, "@role")));
	}

	/** Finds the access level a user has on a data source.
	 * @param uid A user ID
	 * @param graph A graph that contains (or will contain) the current user.
	 * @param guid A GUID expected to match the one identifying a data source record.
	 * @return A pair containing:
	 * 		* Highest level of permissions <tt>uid</tt> has on the vertex with ID
	 * 		<tt>guid</tt>.
	 * 		* The data source vertex in g with that ID or NO_ACCESS and NULL if the
	 * 	    vertex has no permissions accessible to us.
	 */
	public static Pair<Level,Vertex> getReport(String uid, Graph graph, String guid) {
		// A missing source gives NO_ACCESS even for admins.
		Vertex s = ReportVertices.sourceVertexFor(guid, graph);
		if (s == null)
			return Pair.with(Level.NO_ACCESS, null);

		if (isAdmin(uid, graph))
			return Pair.with(Level.OWN, s);

		Vertex u = user(uid, graph);
		if (u == null)
			return Pair.with(Level.NO_ACCESS, null);
		Iterator<Edge> es = u.edges(Direction.OUT, edgeLabelsFor(Level.READ));
		Level highest = Level.NO_ACCESS;
		while (es.hasNext()) {
			Edge e = es.next();
			Vertex r = e.inVertex();
			// The highest of the permission edges reaching s decides the level.
			if (r.equals(s))
				highest = Level.max(highest, LevelFor(e.label()));
		}
		return highest == Level.NO_ACCESS ? Pair.with(Level.NO_ACCESS, null) : Pair.with(highest, s);
	}

	/**
	 * @param user A user
	 * @return A map of string to DataSource, where the string is either the query string or
	 * the graph GUID of the source from the original graph.
 	 */
	public static HashMap<String,DataSource> sourcesFor(Vertex user, Graph graph) {
		String userId = GraphFunctions.propAsString(user, "@uid");
		HashMap<String,DataSource> sources = new HashMap<>();
		// Built-in sources are keyed by query string, the user's own sources by GUID. The level
		// comes from the edge label.
		sources.putAll(BuiltInQueries.dataSources(userId, graph));
		user.edges(Direction.OUT, edgeLabelsFor(Level.READ)).forEachRemaining(e -> {
			Vertex r = e.inVertex();
			if (GraphFunctions.typeOf(r).equals("DataSource")) {
				try {
					Report rep = new Report(ReportVertices.decodeSource(r));
					rep.init(graph,userId);
					sources.put(GraphFunctions.guid(r), new DataSource(LevelFor(e.label()), rep));
				} catch (Exception exp) {
					// A source that fails to decode is logged and left out.
					ActorSystemContainer.logError("Data source expansion for permissions", exp);
				}
			}
		});
		return sources;
	}

	/**
	 * @param user A user Vertex
	 * @param graph A graph that contains (or will contain) the current user.
	 * @return A PermissionOverlay for user in graph.
	 */
	public static PermissionOverlay buildOverlay(Vertex user, TraversableGraph graph) {
		return new PermissionOverlay(user, sourcesFor(user, graph), graph);
	}
}
