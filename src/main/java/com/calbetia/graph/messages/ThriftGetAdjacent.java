/*
 * Collects a vertex and its direct neighbours into a Thrift Graph keyed by vertex ID and tagged
 * with the request's correlation ID. Each vertex is converted with its computed display name.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.thrift.Graph;
import com.calbetia.graph.thrift.Vertex;

import java.util.HashMap;
import java.util.function.Consumer;

import org.apache.tinkerpop.gremlin.structure.Direction;

public class ThriftGetAdjacent extends ThriftOp {
  final String vertexID;
  public Graph graph;
  
  public ThriftGetAdjacent(Context context, String vertexID) {
    super(context);
    this.vertexID = vertexID;
    graph = null;
  }
  
  @Override
  protected void op(Worker w) throws Exception {
    // The graph is replaced with an empty one before the lookup, so an unknown vertexID yields an
    // empty graph rather than null.
    graph = new Graph(context.correlationId, new HashMap<String, Vertex>());
    TraversableVertex tv = w.graph().getVertex(vertexID);
    if (tv == null)
      return;
    // Keying by ID means a neighbour reached through several edges, or the vertex itself through a
    // self-loop, appears only once.
    Consumer<TraversableVertex> record = ttv->{
      Vertex v = ThriftTypeConversions.vertexToThrift(ttv.wvertex(TraversableVertex.IncludedProperties.COMPUTED_DISPLAY_NAME));
      graph.vertices.put(v.id, v);
    };
    record.accept(tv);
    tv.edges(Direction.OUT).forEachRemaining(e->record.accept((TraversableVertex)e.inVertex()));
    tv.edges(Direction.IN).forEachRemaining(e->record.accept((TraversableVertex)e.outVertex()));
  }
}
