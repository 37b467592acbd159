/*
 * Runs a supplied handler function with fixed parameters on a worker and turns its return value
 * into the op's result. A handler that returns a graph is diffed against the worker's current
 * graph. That diff is kept as the op's edits, and a summary map replaces it as the result.
 * result() wraps the outcome in a map with a status of ok, wait or error. withResult builds an
 * already-completed copy that holds a given result.
 */
package com.calbetia.graph.messages;

import com.google.common.collect.ImmutableMap;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.Serializer;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.traversal.warg.WargSyntaxException;
import com.calbetia.graph.util.function.ThrowingBiFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
A generic version of ThriftOp which accepts a pre-configured handler to be run on
a worker. This class can be used to add features.
 */
public class ThriftStaticHandlerOp extends ThriftOp {
  public final String opName;
  public final boolean requiresAdmin;
  public final ImmutableMap<String, Object> params;
  protected final ThrowingBiFunction<Worker, Map<String, Object>, Object> handler;
  protected Object result;

  public ThriftStaticHandlerOp(Context context,
                               String opName,
                               Map<String, Object> params,
                               ThrowingBiFunction<Worker, Map<String, Object>, Object> handler,
                               Long maxTime,
                               Boolean requiresAdmin) {
    super(context);

    this.opName = opName;
    this.handler = handler;
    // The params are copied into an immutable map, so the handler cannot change them; a null key
    // or value fails here.
    this.params = ImmutableMap.copyOf(params);
    this.maximumRunTimeMillis = maxTime;
    // requiresAdmin is unboxed at this point, so a null value throws.
    this.requiresAdmin = requiresAdmin;
  }

  public ThriftStaticHandlerOp withResult(Object result) {
    ThriftStaticHandlerOp r = new ThriftStaticHandlerOp(context,
        opName,
        params,
        handler,
        maximumRunTimeMillis,
        requiresAdmin);
    r.result = result;
    // Marking the copy completed lets result() return the stored value rather than the "Op not
    // completed" error.
    r.completed = true;
    return r;
  }

  @Override
  protected void op(Worker w) throws Exception {
    this.result = handler.apply(w, params);

    // The conversions run in sequence, each on the previous output: a TraversableGraph becomes a
    // WGraph, then a ChangeSet, then a summary map.
    if (this.result instanceof TraversableGraph) {
      this.result = ((TraversableGraph)this.result).wgraph();
    }

    // this is the case where a handler requires a diff
    if (this.result instanceof WGraph) {
      this.result = new ChangeSet(((WGraph)this.result).changesFrom(w.graph().wgraph(), false));
    }

    if (this.result instanceof ChangeSet) {
      this.edits = (ChangeSet) this.result;

      // A native method has been applied to the op to modify the graph, so we
      // create a semantic value to return instead of the change set.
      this.result = this.changeSummary();
    }
  }


  @Override
  protected GraphServiceError convertException(Exception e) {
    if (e instanceof WargSyntaxException) {
      GraphServiceError gse = new GraphServiceError(false,
        ThriftErrorCodes.WARG.ordinal(),
        "WARG syntax errors");
      try {
        // The WARG syntax errors are sent back as JSON in the location field. If serialization
        // fails, the serializer's message is sent instead.
        gse.location = new String(Serializer.jsonize(((WargSyntaxException)e).errors));
      } catch (Exception ex) {
        gse.location = ex.getMessage();
      }
      return gse;
    }

    return super.convertException(e);
  }

  public Map<String, Object> errorMap(String message) {
    Map<String, Object> out = new HashMap<>();
    out.put("status", "error");
    out.put("message", message);
    return out;
  }

  public Map<String, Object> waitMap(String message) {
    Map<String, Object> out = new HashMap<>();
    out.put("status", "wait");
    out.put("message", message);
    return out;
  }

  public Object result() {
    // The && binds before ||, so an op that completed with neither a result nor an error still
    // counts as not completed.
    if (!this.completed || this.result == null && this.error == null) {
      return this.errorMap("Op not completed");
    } else if (this.error == null) {
      if (this.result instanceof Map) {
        Map<String, Object> m = (Map<String, Object>) this.result;
        if (!m.containsKey("status")) {
          // A map result with no status gets "ok" added; a status the handler set itself is kept.
          m.put("status", "ok");
          this.result = m;
        }
      }
      return this.result;
    } else if (error.code == ThriftErrorCodes.WAIT.ordinal()) {
      return this.waitMap(error.getMessage());
    }

    return this.errorMap(error.getMessage());
  }

  /*

  Helper function for capturing semantic information about the overall change set.

  Sub-classes should use this as a basis for a more detailed change set summary.
  */
  protected Map<String, Object> changeSummary() {
    Map<String, Object> out = new HashMap<>();
    if (this.edits == null) {
      out.put("status", "error");
      out.put("message", "No change set generated");
      return out;
    }

    // The summary depends on the number of changes. Zero changes is an error naming the
    // correlation id. One change reports its vertex id and type. More than one reports the count,
    // and gives an @id only when exactly one vertex was created; for example, 3 changes with 1
    // create yields "@id" and "3 data changes committed".
    List<DataChange> changes = this.edits.changes;
    if (changes.size() == 0) {
      out.put("status", "error");
      out.put("message",  String.format("Change set %s committed 0 changes", this.edits.correlationId));
    } else if (changes.size() == 1) {
      out.put("status", "ok");
      out.put("@id", changes.get(0).vertexId);
      out.put("message", String.format("%s change committed", changes.get(0).type.name()));
    } else {
      List<String> creates = this.edits.created();

      out.put("status", "ok");
      if (creates.size() == 1) {
        out.put("@id", creates.get(0));
      }
      out.put("message", String.format("%d data changes committed", changes.size()));
    }

    return out;
  }


  @Override
  public boolean requiresAdmin() {
    return this.requiresAdmin;
  }

  @Override
  public String name() {
    return this.opName;
  }
}
