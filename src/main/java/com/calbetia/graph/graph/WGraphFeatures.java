/*
 * Reports the capabilities of a read-only graph to TinkerPop: vertices, edges and properties
 * cannot be added or removed, and there is no concurrent access, transactions or persistence. The
 * constructor builds one graph, edge and vertex feature object, and graph(), edge() and vertex()
 * return those same instances on every call. The vertex feature object in turn holds the
 * vertex-property features. Vertex and vertex-property ids may be any String, while edge ids must
 * have a three-part form. toString renders the whole set through StringFactory.
 */
package com.calbetia.graph.graph;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class WGraphFeatures implements Graph.Features {
   public WGraphFeatures() {
      graphFeatures = new GraphFeatures();
      edgeFeatures = new EdgeFeatures();
      vertexFeatures = new VertexFeatures();
   }

   private final GraphFeatures graphFeatures;
   private final EdgeFeatures edgeFeatures;
   private final VertexFeatures vertexFeatures;


   /**
    * Inner classes with private constructors, so instances exist only as the ones the outer
    * constructor creates.
    */
   public class EdgeFeatures implements Graph.Features.EdgeFeatures {

      private EdgeFeatures() {
      }

      @Override
      public boolean supportsAddEdges() {
         return false;
      }

      @Override
      public boolean supportsRemoveEdges() {
         return false;
      }

      @Override
      public boolean supportsCustomIds() {
         return false;
      }

      @Override
      public boolean supportsStringIds() {
         return true;
      }

      @Override
      public boolean supportsNumericIds() {
         return false;
      }

      @Override
      public boolean supportsAddProperty() {
         return false;
      }

      @Override
      public boolean supportsRemoveProperty() {
         return false;
      }

      @Override
      public boolean willAllowId(Object id) {
         // The id must split on "::" into exactly three parts: "a::knows::b" passes, while "a::b"
         // gives two parts and fails. Because split drops trailing empty strings, "a::b::" also
         // gives two parts and fails.
         return id instanceof String && ((String) id).split("::").length == 3;
      }
   }

   public class GraphFeatures implements Graph.Features.GraphFeatures {

      private GraphFeatures() {
      }

      @Override
      public boolean supportsConcurrentAccess() {
         return false;
      }

      @Override
      public boolean supportsTransactions() {
         return false;
      }

      @Override
      public boolean supportsThreadedTransactions() {
         return false;
      }


      @Override
      public boolean supportsPersistence() {
         return false;
      }
   }

   public class VertexPropertyFeatures implements Graph.Features.VertexPropertyFeatures {

      private VertexPropertyFeatures() {
      }

      @Override
      public boolean supportsCustomIds() {
         return false;
      }

      @Override
      public boolean willAllowId(Object id) {
         // Any String passes, with no format check, unlike edge ids.
         return id instanceof String;
      }
   }

   public class VertexFeatures implements Graph.Features.VertexFeatures {

      /**
       * Created once and returned by every properties() call.
       */
      private final VertexPropertyFeatures vertexPropertyFeatures = new VertexPropertyFeatures();

      private VertexFeatures() {
      }

      @Override
      public Graph.Features.VertexPropertyFeatures properties() {
         return vertexPropertyFeatures;
      }

      @Override
      public boolean willAllowId(Object id) {
         return id instanceof String;
      }

      @Override
      public boolean supportsAddVertices() {
         return false;
      }

      @Override
      public boolean supportsRemoveVertices() {
         return false;
      }

      @Override
      public boolean supportsMultiProperties() {
         return false;
      }

      @Override
      public VertexProperty.Cardinality getCardinality(String key) {
         // Every key reports single cardinality, matching supportsMultiProperties returning false.
         return VertexProperty.Cardinality.single;
      }
   }

   @Override
   public GraphFeatures graph() {
      return graphFeatures;
   }

   @Override
   public EdgeFeatures edge() {
      return edgeFeatures;
   }

   @Override
   public VertexFeatures vertex() {
      return vertexFeatures;
   }

   @Override
   public String toString() {
      return StringFactory.featureString(this);
   }
}
