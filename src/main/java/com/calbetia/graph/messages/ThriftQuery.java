/*
 * Answers a graph query for the caller and stores the result for later retrieval. op picks the
 * graph view, which is narrowed to another user's permissions when impersonation applies. It then
 * gets a StructuredQuery from a stored report vertex, a structured query or WARG text, and applies
 * the request's overrides. A Report is built from that query and shaped by the requested format.
 * Each returned element is then given its display names. output() fails until op has filled the
 * result, and streamingReturn can swap that result for a stream id through setStreamOutput.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.permissions.PermissionUtilities;
import com.calbetia.graph.permissions.UserPermissions;
import com.calbetia.graph.thrift.ElementID;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.thrift.GraphVersion;
import com.calbetia.graph.thrift.OutputFormat;
import com.calbetia.graph.thrift.Query;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.TableFormatType;
import com.calbetia.graph.thrift.TraversalSource;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.ReportVertices;
import com.calbetia.graph.traversal.Table;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class ThriftQuery extends ThriftOp {
  public  Query query;
  public  GraphVersion version;
  public String effectiveUser;
  public StructuredResult output;

  public OutputFormat outputFormat;

  public ThriftQuery(Context context, GraphVersion version, Query query, OutputFormat format) {
    super(context);

    this.query = query;
    this.version = version;
    this.effectiveUser = null;

    this.outputFormat = format;
    this.output = null;
  }


  public Object output() throws GraphServiceError {
    // A null output means op has not finished, so callers get a handler error instead of a null
    // result.
    if (output == null) {
      throw new GraphServiceError(true, ThriftErrorCodes.HANDLER_ERROR.ordinal(), "result requested before op completion");
    } else {
      return output;
    }
  }

  @Override
  public String runAsUser(WGraph graph) {
    return user();
  }


  @Override
  protected void op(Worker w) throws Exception {
    TraversableGraph g = w.graph();
    String user = user();

    // Impersonation is only considered when a runAsUID is given and it differs from the calling
    // user. If the target is an admin, the graph and the user are left unchanged.
    if (this.outputFormat.isSetRunAsUID() && !this.outputFormat.runAsUID.equals(user())) {
      if (!PermissionUtilities.isAdmin(this.outputFormat.runAsUID, g)) {
        Vertex uV = PermissionUtilities.user(this.outputFormat.runAsUID, g);
        if (uV == null) {
          throw new Exception("No user in graph for impersonation target " + this.outputFormat.runAsUID);
        } else {
          // resolve the graph as seen by the impersonated user
          g = new UserPermissions(g, PermissionUtilities.buildOverlay(uV, g)).view();
          user = this.outputFormat.runAsUID;
        }
      }
    }

    Vertex rv = null;
    StructuredQuery sq = null;
    // The query source is chosen in a fixed order: a stored report vertex first, then a structured
    // query, and otherwise the WARG text is parsed.
    if (query.isSetVertexID()) {
      rv = GraphFunctions.getByGUID(g, query.getVertexID());
      if (rv == null) {
        throw new GraphServiceError(true, ThriftErrorCodes.BAD_REQUEST.ordinal(), "Report not present");
      }

      sq = ReportVertices.decode(rv);
    } else if (query.isSetStructure()) {
      sq = query.getStructure();
    } else {
      sq = WargTranslations.parseWarg(query.getQuery());
    }

    // A start id replaces the query's source with a one-element id list, so the traversal begins
    // only at that element.
    if (this.outputFormat.isSetStartAtID()) {
      Set<String> startAt = new HashSet<>();
      startAt.add(this.outputFormat.startAtID);
      sq.source = TraversalSource.ids(startAt.stream().collect(Collectors.toList()));
    }
    if (this.outputFormat.isSetOutputs()) {
      sq.outputs = this.outputFormat.outputs;
    }

    // construct report and use it as the path to the output.
    Report r = new Report(sq);
    r.init(g, user);
    // The grouped-layout check runs first, so an EDITABLE_LAYOUT request, or a LAYOUT request with
    // grouping columns, never reaches the DATA or table branches.
    if (groupedLayout(r)) {
      this.output = r.layout(this.outputFormat.format == TableFormatType.EDITABLE_LAYOUT);
      if (this.outputFormat.isSetNResults()) {
        // The sheets are trimmed to nResults. Math.min keeps subList in range; for example,
        // nResults 10 with 4 sheets keeps all 4.
        this.output.sheets = this.output.sheets.subList(0, Math.min(this.outputFormat.nResults, this.output.sheets.size()));
      }
    } else if (this.outputFormat.format == TableFormatType.DATA) {
      this.output = new StructuredResult(r.data(),
          new ArrayList<>(),
          new ArrayList<>(),
          sq);
      if (this.outputFormat.isSetNResults()) {
        // The ids and values are trimmed separately, each bounded by its own size.
        this.output.data.ids = this.output.data.ids.subList(0, Math.min(this.outputFormat.nResults, this.output.data.ids.size()));
        this.output.data.values = this.output.data.values.subList(0, Math.min(this.outputFormat.nResults, this.output.data.values.size()));
      }
    } else {
      Table t;
      switch (this.outputFormat.format) {
        case LAYOUT:
          t = r.layoutTable();
          break;
        case QUERY_ORDER:
          t = r.queryOrderTable();
          break;
        default:
          t = r.table(false);
      }
      if (this.outputFormat.isSetNResults()) {
        // Only the first nResults rows are kept, bounded by the row count.
        t = t.slice(0, Math.min(this.outputFormat.nResults, t.rows.size()), 0, -1);
      }
      this.output = t.structuredResult();
    }
    // The query is set after the overrides, so the caller sees the start id and outputs that were
    // actually run.
    this.output.query = sq;
    if (rv != null) {
      // set viewVertexID to reflect the query.vertexID
      this.output.formats = ReportVertices.readFormats(rv);
      // Results from a stored report also carry its formats, its vertex id and its title property.
      this.output.viewVertexID = this.query.getVertexID();
      this.output.title = GraphFunctions.propAsString(rv, "title");
    }

    // g may have been reassigned for impersonation, so the lambda gets an effectively final copy.
    // Display names come from the same view the query ran against.
    TraversableGraph gf = g;
    this.output.data.ids.forEach(eid -> setDisplayNames(eid, gf));
  }

  void setDisplayNames(ElementID eid, TraversableGraph g) {
    if (g.hasVertex(eid.vertex)) {
      VertexProperty<String> display = g.vertices(eid.vertex).next().property("@display");
      if (display.isPresent()) {
        eid.display = display.value();
      }
    }

    if (eid.isSetEdge() && g.hasVertex(eid.edge.target)) {
      VertexProperty<String> display = g.vertices(eid.edge.target).next().property("@display");
      if (display.isPresent()) {
        eid.edgeTargetDisplay = display.value();
      }
    }
  }

  /**
   * LAYOUT counts as grouped only when the report has at least one grouping column.
   * EDITABLE_LAYOUT is always grouped, and every other format is not.
   */
  boolean groupedLayout(Report r) {
    if (this.outputFormat.format == TableFormatType.LAYOUT) {
      return r.groupingColumns(false).size() > 0;
    } else if (this.outputFormat.format == TableFormatType.EDITABLE_LAYOUT) {
      return true;
    }
    return false;
  }

  /**
   * Passed as a callback to the serializer; it replaces the full result with an empty one that
   * holds only the stream id.
   */
  private void setStreamOutput(String streamID) {
    this.output = new StructuredResult();
    this.output.setStreamID(streamID);
  }

  @Override
  public SerializedThriftObject.StreamRequest streamingReturn() throws Exception {
    return SerializedThriftObject.streamingReturn(this.account(), this.output, this::setStreamOutput, false);
  }

}
