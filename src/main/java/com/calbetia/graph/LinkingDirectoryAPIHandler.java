/*
 * Resolves link targets for a directory linking service and answers its ping, info and health
 * calls. resolveTarget parses the target string into a LinkTarget and dispatches on its link type
 * to a property or edge lookup. Each lookup fetches the vertex synchronously through
 * ThriftSyncRouter with a GetVertex op. It then returns a LinkDescription of the vertex's @display
 * value, a humanized detail and an app URL built from GRAPH_APP_URL, the encoded account and the
 * vertex id. Failures other than DirectoryException are logged and rethrown as REMOTE_ERROR.
 */
package com.calbetia.graph;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.HealthCondition;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.linking.directory.FTargetResolverService;
import com.calbetia.frugal.linking.directory.model.DirectoryException;
import com.calbetia.frugal.linking.directory.model.ErrorCode;
import com.calbetia.frugal.linking.directory.model.LinkDescription;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.messages.GetVertex;
import com.calbetia.graph.messages.ThriftGetHealth;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.link.LinkTarget;
import com.calbetia.graph.thrift.Value;

import java.util.UUID;

import org.apache.commons.lang.WordUtils;
import org.apache.thrift.TException;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * The public API implemented by a handler for a Directory Linking service.
 */
public class LinkingDirectoryAPIHandler implements FTargetResolverService.Iface {

    @Override
    public ServiceHealthStatus checkServiceHealth(FContext ctx)
            throws TException, BaseError {
        // Reports PASS without consulting the graph; only getHealth routes a request to obtain
        // real health.
        return new ServiceHealthStatus(API.version, HealthCondition.PASS, "Healthy");
    }

    @Override
    public void ping(FContext ctx) throws TException {
        ActorSystemContainer.logInfo("Graph Linking Directory API", "pinged");
    }

    @Override
    public Info getInfo(FContext ctx) throws TException {
        return new Info("w-graph-java", API.version, "git.example/team/service");
    }

    @Override
    public Health getHealth(FContext ctx) throws TException {
        // Blocks until the router replies or the shared timeout from timeout() elapses, then
        // returns the reply's health.
        return ThriftSyncRouter.run(new ThriftGetHealth(context(ctx)), timeout()).health();
    }

    protected Long timeout() {
        // Reads ThriftSyncUserAPIHandler's static timeout, so changing that value also changes how
        // long health calls wait here.
        return ThriftSyncUserAPIHandler.timeout;
    }

    protected ThriftOp.Context context(FContext f, String sender) throws TException {
        // Carries an explicit sender alongside the Frugal context, unlike the single-argument form
        // below.
        return new ThriftOp.Context(f, sender);
    }

    protected ThriftOp.Context context(FContext f) throws TException {
        return new ThriftOp.Context(f);
    }

    @Override
    public LinkDescription resolveTarget(FContext ctx, String target) throws DirectoryException, TException {
        // Wrapping the Frugal context supplies the accountResourceId that resolveGraphTarget hands
        // to the property and edge lookups.
        return resolveGraphTarget(new ThriftOp.Context(ctx), target);
    }

    public LinkDescription resolveGraphTarget(ThriftOp.Context ctx, String target) throws DirectoryException {
        try {
            // {"link_type": "edge",
            //  "account_resource_id": "<account id>",
            //  "vertex_id": "<vertex id>",
            //  "linkTarget": {"@id": "<target id>"}}
            // {"link_type": "property",
            //  "account_resource_id": "<account id>",
            //  "vertex_id": "<vertex id>",
            //  "linkTarget": {
            //       "property_name": "description",
            //       "property_version": "<version id>"}}
            LinkTarget linkTarget = new LinkTarget(target);
            // For example, link_type "property" goes to getPropertyResult, "edge" goes to
            // getEdgeResult, and any other value such as "vertex" yields NOT_FOUND.
            switch (linkTarget.linkType) {
                case "property":
                    return getPropertyResult(ctx.accountResourceId, linkTarget);
                case "edge":
                    return getEdgeResult(ctx.accountResourceId, linkTarget);
                default:
                    throw new DirectoryException(ErrorCode.NOT_FOUND, "Unknown Link Type.");
            }
        } catch (DirectoryException e) {
            // Rethrown unchanged so NOT_FOUND from the helpers and from the default branch keeps
            // its code instead of being wrapped as REMOTE_ERROR below.
            throw e;
        } catch (Exception e) {
            ActorSystemContainer.logError(String.format("Graph Link Target Resolver: [%s]", target), e);
            throw new DirectoryException(ErrorCode.REMOTE_ERROR, e.getMessage());
        }
    }

    public static LinkDescription getEdgeResult(String accountEncoded, LinkTarget linkTarget) throws Exception {
        // Builds a new context per lookup from the encoded account, with "0" and a random UUID as
        // its other arguments.
        ThriftOp.Context ctx = new ThriftOp.Context("0", accountEncoded, UUID.randomUUID().toString());
        // Waits a fixed 5000 ms here rather than using timeout().
        TraversableVertex vertex = ThriftSyncRouter.run(new GetVertex(ctx, linkTarget.vertexId), 5000L).vertex;
        if (vertex == null) {
            throw new DirectoryException(ErrorCode.NOT_FOUND, "Vertex not found, Sorry.");
        }
        Value edgeValue = LinkingUtil.getLinkValue(linkTarget, (TraversableGraph) vertex.graph());
        // An edge value flagged missing or deleted is treated the same as an absent vertex.
        if (edgeValue.isSetMissing() || edgeValue.isSetDeleted()) {
            throw new DirectoryException(ErrorCode.NOT_FOUND, "Edge not found, Sorry.");
        }

        // The vertex must carry @display; value() on an empty TinkerPop property throws, and
        // resolveGraphTarget turns that into REMOTE_ERROR.
        VertexProperty display = vertex.property("@display");
        String edgeLabel = LinkingUtil.getEdgeLabel(linkTarget.edgeLabel, linkTarget.vertexId, linkTarget.direction, (TraversableGraph) vertex.graph());
        // The structure supplies the readable label for this vertex type and direction, which
        // humanize then reformats.
        String detail = humanize(LinkingUtil.getHumanEdgeLabel(vertex.type(), edgeLabel, linkTarget.direction, ((TraversableGraph) vertex.graph()).structure()));
        // TODO: figure out the `a` for folioKey and where to get browserUrl
        String url = String.format("%s/%s/%s/%s/%s", GlobalConfiguration.get("GRAPH_APP_URL"),
                "a", accountEncoded, "focus", linkTarget.vertexId);

        return new LinkDescription(display.value().toString(), detail, url);
    }

    public static LinkDescription getPropertyResult(String accountEncoded, LinkTarget linkTarget) throws Exception {
        ThriftOp.Context ctx = new ThriftOp.Context("0", accountEncoded, UUID.randomUUID().toString());
        TraversableVertex vertex = ThriftSyncRouter.run(new GetVertex(ctx, linkTarget.vertexId), 5000L).vertex;
        if (vertex == null) {
            throw new DirectoryException(ErrorCode.NOT_FOUND, "Vertex not found, Sorry.");
        }
        VertexProperty display = vertex.property("@display");
        VertexProperty property = LinkingUtil.getProperty(linkTarget, (TraversableGraph) vertex.graph());
        // An absent property at the requested name and version is reported as NOT_FOUND rather
        // than returning an empty detail.
        if (!property.isPresent()) {
            // The value is missing. Return Dir Error
            throw new DirectoryException(ErrorCode.NOT_FOUND, "Value is missing. Vertex/Edge/Property is missing");
        }
        // TODO: figure out the `a` for folioKey and where to get browserUrl
        String url = String.format("%s/%s/%s/%s/%s", GlobalConfiguration.get("GRAPH_APP_URL"),
                "a", accountEncoded, "focus", linkTarget.vertexId);

        return new LinkDescription(display.value().toString(), humanize(property.key()), url);
    }

    //helper
    public static String sanitize(String s) {
        // Prefixes each double quote with a backslash, so a"b becomes a\"b.
        return s.replaceAll("\"", "\\\\\"");
    }

    /**
     * Traces: "firstName" becomes "first_Name", then "first Name", then "First Name"; "vertex_id"
     * loses its "_id" suffix and becomes "Vertex". The suffix match is case-sensitive, so
     * "vertexId" ends as "Vertex Id". WordUtils.capitalize only raises the first letter of each
     * word.
     */
    public static String humanize(String s) {
        //CamelCase to spaces
        s = s.replaceAll("([a-z\\d])([A-Z])", "$1_$2").
                replaceAll("([A-Z\\d]+)([A-Z][a-z])", "$1_$2");
        //spaces and -
        s = s.replaceAll("[-\\s]+", "_").
                replaceAll("_id$", "").
                replaceAll("_", " ").trim();
        //capitalize
        return WordUtils.capitalize(s);
    }
}
