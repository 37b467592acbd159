/*
 * An unchecked Error, not caught by catch (Exception), reporting a refused operation on a
 * read-only graph.
 */
package com.calbetia.graph.graph.immutable;

public class ReadOnlyGraphError extends Error {
   public ReadOnlyGraphError() {
      super("Illegal Operation: Graph is READ ONLY");
   }
}
