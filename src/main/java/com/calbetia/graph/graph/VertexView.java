/*
 * A vertex whose formula-defined properties are computed on another vertex, found by applying
 * backingVertex to this vertex's id. Keys without a formula resolve as in TraversableVertex. The
 * type used to find formulas comes from this view's own graph.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.graph.immutable.WVertex;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class VertexView extends TraversableVertex {

  Function<String, TraversableVertex> backingVertex;

  public VertexView(final WVertex v, final TraversableGraph g, final Function<String, TraversableVertex> backingVertex) {
    super(v, g);
    this.backingVertex = backingVertex;
  }

  /**
   * Checks formulas before the special and stored keys, so a formula here takes precedence over a
   * stored value of the same name.
   */
  protected VertexProperty makeProperty(final String key) {
    Optional<List<String>> formula = StructureFunctions.formulaFor(this.mytype, key);
    if (formula.isPresent())
      return new ComputedProperty<Object>(this.backingVertex.apply(this.wvertex.id()), key, formula.get());
    else
      return super.makeProperty(key);
  }
}
