/*
 * Checked exception whose message prefixes the given text with "Not found in graph: ".
 */
package com.calbetia.graph.graph;

public class NotInGraph extends Exception {
	public NotInGraph(final String m) {
		super("Not found in graph: " + m);
	}
}
