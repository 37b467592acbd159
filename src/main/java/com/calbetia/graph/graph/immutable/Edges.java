package com.calbetia.graph.graph.immutable;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.traversal.EmptyIterator;
import com.calbetia.graph.traversal.FlatIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.javatuples.Pair;

/**
 * This is the read-only map of edges that populate a vertex object.
 */
public class Edges {
   public final String source;
   public final ImmutableMap<String, ImmutableSet<String>> data;
   public final Direction direction;

   public Edges(String source, Direction dir, ImmutableMap<String, ImmutableSet<String>> data) {
      this.direction = dir;
      this.data = data;
      this.source = source;
   }

   protected Edges() {
      this.direction = Direction.OUT;
      this.data = ImmutableMap.of();
      this.source = "@missing";
   }

   /**
    * Copies each target set and the map, so later changes to the input are not seen. Guava's
    * immutable collections reject null keys and values.
    */
   public static ImmutableMap<String, ImmutableSet<String>> immutableData(Map<String, Set<String>> in) {
      Map<String, ImmutableSet<String>> m = new HashMap<>();
      in.forEach((k, v) -> m.put(k, ImmutableSet.copyOf(v)));
      return ImmutableMap.copyOf(m);
   }

   public Map<String, ImmutableSet<String>> data() {
      return data;
   }

   public boolean contains(String label, String target) {
      // The containsKey check keeps get from returning null for an unknown label.
      return data().containsKey(label) && data().get(label).contains(target);
   }

   public Collection<? extends DataChange> asChanges() {
      List<DataChange> out = new ArrayList<>();
      for (String label : data().keySet()) {
         data().get(label).forEach(target -> out.add(DataChange.edgeCreate(source, label, target)));
      }
      return out;
   }

   /**
    * Works on copies, so the caller's sets are left unchanged. Example: from {a,b}, to {b,c} gives
    * a delete of a (only when delete is set) and a create of c.
    */
   protected List<DataChange> arcChanges(String label, Set<String> from, Set<String> to, boolean delete) {
      // returns creates for arcs found in 'to' but not 'from'
      // returns deletes for arcs found in 'from' but not 'to'
      Set<String> f = new HashSet<>();
      f.addAll(from);
      Set<String> t = new HashSet<>();
      t.addAll(to);

      List<DataChange> out = new ArrayList<>();
      // deletes are arcs to be removed
      if (delete) {
         Set<String> toDelete = new HashSet<>();
         toDelete.addAll(f);
         toDelete.removeAll(t);   //toDelete contains arcs found in 'from' but not 'to'
         out.addAll(toDelete.stream().map(s -> DataChange.edgeDelete(source, label, s)).collect(Collectors.toList()));
      }

      // This must run after toDelete is computed. toDelete subtracts the full 't', and this line
      // shrinks it.
      t.removeAll(f);   //t contains arcs not in 'from', the creates
      out.addAll(t.stream().map(s -> DataChange.edgeCreate(source, label, s)).collect(Collectors.toList()));
      return out;
   }


   /**
    * Return the set of changes needed to make {@code other} look like {@code this}
    */
   public Collection<DataChange> changesFrom(Edges other, boolean delete) {
      List<DataChange> out = new ArrayList<>();
      // early exit as this should not happen
      if (!other.source.equals(this.source)) {
         if (delete) {
            out.addAll(other.asChanges().stream()
                           .map(dc -> DataChange.edgeDelete(dc.vertexId, dc.edgeLabel, dc.edgeTargetID))
                           .collect(Collectors.toList()));
         }
         out.addAll(this.asChanges());
         return out;
      }

      // Holds labels seen only in this. Each one is removed when other also has it.
      Set<String> inThis = new HashSet<>();
      inThis.addAll(data().keySet());

      for (String label : other.data().keySet()) {
         if (this.data().containsKey(label)) {
            inThis.remove(label);
            out.addAll(arcChanges(label, other.data().get(label), this.data().get(label), delete));
         } else {
            // Labels found only in other are dropped only when delete is set. Otherwise they stay
            // untouched.
            if (delete) {
               other.data().get(label).forEach(target -> out.add(DataChange.edgeDelete(source, label, target)));
            }
         }
      }
      // whatever is left in inThis were not in other, must be inserted
      for (String label : inThis) {
         this.data().get(label).forEach(target -> out.add(DataChange.edgeCreate(source, label, target)));
      }

      return out;
   }

   /**
    * Iterates over (label, target) pairs for the given labels, or for all labels if none are given.
    */
   public Iterator<Pair<String, String>> arcIterator(String... edgeLabels) {
      Collection<String> labels;
      // Requested labels with no arcs yield nothing. A label given twice yields its arcs twice.
      if (edgeLabels.length > 0) {
         labels = Arrays.asList(edgeLabels);
      } else {
         labels = data().keySet();
      }

      // Arcs for each label are produced only when the iteration reaches that label.
      return new FlatIterator<>(labels.stream().map(this::arcsFor).iterator());
   }

   public Iterator<Pair<String, String>> arcsFor(String label) {
      if (!data().containsKey(label)) {
         return new EmptyIterator<>();
      }

      return data().get(label).stream().map(t -> Pair.with(label, t)).iterator();
   }

}
