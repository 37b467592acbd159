/*
 * Starts traversals at the current user's Person vertex: the vertex whose "@uid" matches user.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.GraphFunctions;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Vertex;

public class CurrentUser extends StartingSet {

	public CurrentUser(String label) {
		super(label);
	}

	@Override
	public Iterator<Vertex> getSources() {
		return GraphFunctions.verticesWith(graph, "@uid", user, "@type", "Person");
	}

	@Override
	public boolean canStartAt(Vertex v) {
		// Both the type and the "@uid" string must match.
		return GraphFunctions.typeOf(v).equals("Person")
				&& GraphFunctions.propAsString(v, "@uid").equals(user);
	}

	@Override
	public String vertexType() {
		return "Person";
	}

}
