/*
 * Replaces a TinkerPop GraphStep with one that reads elements from a TraversableGraph. It copies
 * the traversal, return class, ids and labels, then picks a vertex or edge iterator supplier from
 * the return class. Has-containers added through addHasContainer are applied only when no ids are
 * given; in that case each element is tested against all of them.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.traversal.MappingIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class WGraphStep<S extends Element> extends GraphStep<S> implements HasContainerHolder {

   private final List<HasContainer> hasContainers = new ArrayList<>();

   public WGraphStep(GraphStep<S> step) {
      super(step.getTraversal(), step.getReturnClass(), step.getIds());
      // Copies step labels so that references to them still resolve after the original step is
      // replaced.
      step.getLabels().forEach(this::addLabel);

      // Any return class that is not a Vertex type falls through to edges.
      if (Vertex.class.isAssignableFrom(this.returnClass)) {
         this.setIteratorSupplier(() -> (Iterator<S>) vertices());
      } else {
         this.setIteratorSupplier(() -> (Iterator<S>) edges());
      }
   }

   /**
    * Requires the traversal's graph to be present and to be a TraversableGraph; otherwise
    * Optional.get or the cast throws.
    */
   private TraversableGraph graph() {
      return (TraversableGraph) this.getTraversal().getGraph().get();
   }

   private Iterator<? extends Edge> edges() {
      // When ids are given they go straight to the graph lookup, and has-containers are not tested
      // on this path.
      if (ids != null && ids.length > 0) {
         return graph().edges(ids);
      }

      if (hasContainers.isEmpty()) {
         return graph().edges();
      } else {
         // An edge that fails any container is mapped to null instead of being returned.
         return new MappingIterator<>(graph().edges(), e -> HasContainer.testAll(e, hasContainers) ? e : null);
      }
   }

   private Iterator<? extends Vertex> vertices() {
      if (ids != null && ids.length > 0) {
         return graph().vertices(ids);
      }

      if (hasContainers.isEmpty()) {
         return graph().vertices();
      } else {
         // As for edges: each has-container is tested with its own comparison.
         return new MappingIterator<>(graph().vertices(), v -> HasContainer.testAll(v, hasContainers) ? v : null);
      }
   }

   @Override
   public String toString() {
      if (hasContainers.isEmpty())
         return super.toString();
      else
         return (0 == ids.length) ?
            StringFactory.stepString(this, returnClass.getSimpleName().toLowerCase(), hasContainers) :
            StringFactory.stepString(this, returnClass.getSimpleName().toLowerCase(), Arrays.toString(this.ids), hasContainers);
   }

   @Override
   public List<HasContainer> getHasContainers() {
      // A read-only view; changes go only through addHasContainer.
      return Collections.unmodifiableList(hasContainers);
   }

   @Override
   public void addHasContainer(HasContainer hasContainer) {
      // No duplicate check, so an added container is tested again even if an equal one is already
      // present.
      hasContainers.add(hasContainer);
   }
}
