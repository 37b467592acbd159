package com.calbetia.graph.permissions;

import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.traversal.EmptyIterator;
import com.calbetia.graph.traversal.LookAheadIterator;
import com.calbetia.graph.traversal.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * Iterates over the elements and access levels in a set of data sources.
 */
public class AccessIterator extends LookAheadIterator<Map.Entry<ElementID,Level>> {
	/**
	 * Source iterator and the per-source state below advance together, so steps always belongs to
	 * the source whose paths are being read.
	 */
	private Iterator<DataSource> sources;
	private Map<String,DataSource.StepAccess> steps;
	/* Paths in the current data source */
	private Iterator<Path> paths;
	/* Levels on the current path */
	private Iterator<Map.Entry<ElementID,Level>> levels;
	private DataSource ds;

	/**
	 * Iterates over the elements and access levels over a list of data sources.  Elements may appear multiple
	 * times if they are included in the traversals produced by more than one source.  It is up to the calling
	 * code to consolidate them into a single level as necessary.
	 * @param sources The data sources to explore
	 */
	public AccessIterator(Collection<DataSource> sources) {
		this.sources = sources.iterator();
		levels = new EmptyIterator<>();
		paths = new EmptyIterator<>();
	}

	@Override
	protected void pull() {
		// A null cachedNext means nothing is buffered. The loop leaves it null once every source
		// and path is exhausted.
		while (cachedNext == null) {
			nextLevel();
			if (!levels.hasNext()) break;
			cachedNext = levels.next();
		}
	}

	/**
	 * Advance until levels has a next entry, if possible
	 */
	private void nextLevel() {
		// A path can yield no entries (every step has a null vertex), so paths keep being consumed
		// until one yields an entry or none remain.
		while (!levels.hasNext()) {
			nextPath();
			if (!paths.hasNext()) break;
			levels = levelIterator(paths.next());
		}
	}

	/**
	 * Advance until paths has a next path, if possible
	 */
	private void nextPath() {
		// Sources whose traversal produces no paths are skipped. ds, steps and paths are switched
		// together.
		while (!paths.hasNext() && sources.hasNext()) {
			ds = sources.next();
			steps = ds.steps;
			paths = ds.report.traversal.iterator();
		}
	}

	/**
	 * Find the levels of each element on a given path in ds.
	 * @param p The next path to explore
	 * @return Access levels for elements on p.
	 */
	private Iterator<Map.Entry<ElementID,Level>> levelIterator(Path p) {
		// Per path, an element keeps the highest level it is given. Level.max treats a missing
		// entry (null) as lowest.
		Map<ElementID, Level> values = new HashMap<>();
		BiConsumer<ElementID,Level> update = (id,l) -> values.put(id, Level.max(values.get(id), l));

		for (String name : p.stepNames()) {
			Vertex v = p.getV(name);
            // A step with no vertex on this path contributes nothing, not even for its edge.
            if (v == null) continue;
			Edge e = p.getE(name);
			// Being on the path grants READ. The step's declared levels, applied next through
			// update, can only raise it.
			update.accept(ElementID.forElement(v), Level.READ);
			if (e != null) update.accept(ElementID.forElement(e), Level.READ);
			if (steps.containsKey(name))
				levelsFromStep(steps.get(name), v, e, update);
		}
		return values.entrySet().iterator();
	}

	/**
	 * Apply the access levels of one step to the vertex, edge and properties found at that step.
	 */
	private void levelsFromStep(DataSource.StepAccess sa, Vertex v, Edge e, BiConsumer<ElementID,Level> update) {
		Set<ElementID> seen = new HashSet<>();
		if (Level.nonZero(sa.vertex)) update.accept(ElementID.forElement(v), sa.vertex);
		if (Level.nonZero(sa.edge) && e!=null) update.accept(ElementID.forElement(e), sa.edge);
		// Vertex level doesn't affect properties; they take the levels the data source
		// declares for them ("*" meaning every property of the vertex)
		sa.properties.forEach( (pn, l) -> {
			if (Level.nonZero(l)) {
				// "*" expands to every property the vertex currently has. A named property counts
				// only when present on the vertex.
				if (pn.equals("*")) v.properties().forEachRemaining(prop -> update.accept(ElementID.forElement(prop), l));
				else {
					VertexProperty vp = v.property(pn);
					if (vp.isPresent()) update.accept(ElementID.forElement(vp), l);
				}
			}
		});
	}
}
