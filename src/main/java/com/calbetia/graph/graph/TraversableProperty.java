/*
 * Holds one vertex property for TraversableVertex: either a key with a value, or a key marked
 * absent. value() throws NoSuchElementException when the property is absent. The property's id is
 * its key, nested properties are always empty, and remove throws ReadOnlyGraphError.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.graph.immutable.ReadOnlyGraphError;
import com.calbetia.graph.traversal.EmptyIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class TraversableProperty<V> implements VertexProperty<V>, Property<V> {

  protected String key;
  protected V value;
  protected Boolean present;
  protected final TraversableVertex owner;

  public TraversableProperty(final TraversableVertex owner, final String key, final V value) {
    this.key = key;
    this.value = value;
    this.owner = owner;
    this.present = true;
  }

  /**
   * Creates an absent property. isPresent() returns false and value() throws, which is how lookups
   * signal a missing key without returning null.
   */
  public TraversableProperty(final TraversableVertex owner, final String key) {
    this.present = false;
    this.owner = owner;
    this.key = key;
    this.value = null;
  }

  public String key() {
    return this.key;
  }

  public V value() throws NoSuchElementException {
    if (this.present)
      return this.value;
    else
      throw new NoSuchElementException();
  }

  public boolean isPresent() {
    return this.present;
  }

  public Vertex element() {
    return this.owner;
  }

  public void remove() {
    throw new ReadOnlyGraphError();
  }

  public Iterator<Property> properties(final String... propertyKeys) {
    return new EmptyIterator<Property>();
  }

  /**
   * Uses the key as the id, so two properties with the same key on different vertices share an id.
   */
  public Object id() {

    return this.key;
  }

  /**
   * Properties cannot carry their own properties; the call logs a warning and returns the empty
   * property.
   */
  public <V> Property<V> property(String key, V value) {
    ActorSystemContainer.logWarning("WProperty", "property access on property?");
    return Property.empty();
  }
}
