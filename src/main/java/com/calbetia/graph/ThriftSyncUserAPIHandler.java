/*
 * Serves each synchronous graph-service call by wrapping its arguments in a message object,
 * together with a per-call context built from the FContext. It hands that message to
 * ThriftSyncRouter.run with a timeout and returns a field or accessor of the reply. Every routed
 * call reads the timeout through timeout(), so a subclass can change it for the whole handler.
 * Ping, warg parsing and writing, getInfo, getUserInfo and checkServiceHealth answer locally
 * without the router. The whole-graph read and the graph-service health call get twice the normal
 * timeout.
 */
package com.calbetia.graph;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.HealthCondition;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.messages.GetStreamStatus;
import com.calbetia.graph.messages.ListenToStream;
import com.calbetia.graph.messages.ThriftApplyChanges;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftGetAdjacent;
import com.calbetia.graph.messages.ThriftGetCommitlog;
import com.calbetia.graph.messages.ThriftGetCorrelationID;
import com.calbetia.graph.messages.ThriftGetEdgeHistory;
import com.calbetia.graph.messages.ThriftGetGraph;
import com.calbetia.graph.messages.ThriftGetHealth;
import com.calbetia.graph.messages.ThriftGetKey;
import com.calbetia.graph.messages.ThriftGetPropHistory;
import com.calbetia.graph.messages.ThriftGetStructure;
import com.calbetia.graph.messages.ThriftGetValues;
import com.calbetia.graph.messages.ThriftNotifyForUser;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.ThriftPublishLinks;
import com.calbetia.graph.messages.ThriftQuery;
import com.calbetia.graph.messages.ThriftRequestStream;
import com.calbetia.graph.messages.ThriftSetKey;
import com.calbetia.graph.thrift.Acknowledged;
import com.calbetia.graph.thrift.ChangeSet;
import com.calbetia.graph.thrift.EdgeHistory;
import com.calbetia.graph.thrift.ElementID;
import com.calbetia.graph.thrift.FGraphService;
import com.calbetia.graph.thrift.Graph;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.thrift.GraphServiceHealth;
import com.calbetia.graph.thrift.GraphVersion;
import com.calbetia.graph.thrift.Key;
import com.calbetia.graph.thrift.OutputFormat;
import com.calbetia.graph.thrift.PropertyHistory;
import com.calbetia.graph.thrift.Query;
import com.calbetia.graph.thrift.StreamStatus;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.thrift.TException;

public class ThriftSyncUserAPIHandler implements FGraphService.Iface {

    /**
     * Static and public, so changing it affects every instance of this handler that does not
     * override timeout().
     */
    public static Long timeout = 5000L;

    /**
     * Single hook through which all routed calls get their timeout; the doubled calls multiply
     * whatever this returns.
     */
    protected Long timeout() {
        return timeout;
    }

    /**
     * Overridable factory for the per-call context; the calls in this class all go through the
     * one-argument form below.
     */
    protected ThriftOp.Context context(FContext fCtx, String fDyn) throws TException {
        return new ThriftOp.Context(fCtx, fDyn);
    }

    protected ThriftOp.Context context(FContext fCtx) throws TException {
        return new ThriftOp.Context(fCtx);
    }

    @Override
    public Structure getStructure(FContext ctx) throws GraphServiceError, TException {
        return ThriftSyncRouter.run(new ThriftGetStructure(context(ctx)), timeout()).structure;
    }

    @Override
    public String graphCorrelationID(FContext ctx) throws TException, GraphServiceError {
        return ThriftSyncRouter.run(new ThriftGetCorrelationID(context(ctx)), timeout()).id;
    }

    @Override
    public Acknowledged applyChangeset(FContext ctx, ChangeSet changeSet) throws GraphServiceError, TException {
        // The reply is reduced to an Acknowledged by its own acknowledge() method rather than by
        // reading a field.
        return ThriftSyncRouter.run(new ThriftApplyChanges(context(ctx), changeSet), timeout()).acknowledge();
    }

    @Override
    public Acknowledged setKey(FContext ctx, Key key, String value) throws GraphServiceError, TException {
        return ThriftSyncRouter.run(new ThriftSetKey(context(ctx), key, value), timeout()).acknowledge();
    }

    @Override
    public String getKey(FContext ctx, Key key) throws GraphServiceError, TException {
        return ThriftSyncRouter.run(new ThriftGetKey(context(ctx), key), timeout()).value;
    }

    @Override
    public StructuredResult query(FContext ctx, GraphVersion version, Query query,
                                  OutputFormat format) throws GraphServiceError, TException {
        return ThriftSyncRouter.run(new ThriftQuery(context(ctx), version, query, format), timeout()).output;
    }

    @Override
    public Graph graph(FContext ctx, GraphVersion version) throws GraphServiceError, TException {
        // A null subgraph name asks for the whole graph, and the timeout is doubled for it: with
        // the default 5000 the router is given 10000.
        return ThriftSyncRouter.run(new ThriftGetGraph(context(ctx), version, null), timeout() * 2).graph();
    }

    @Override
    public Graph subgraph(FContext ctx, GraphVersion version, String subgraph) throws GraphServiceError, TException {
        // Same message type as graph(), but a named subgraph is read with the normal, undoubled
        // timeout.
        return ThriftSyncRouter.run(new ThriftGetGraph(context(ctx), version, subgraph), timeout()).graph();
    }

    @Override
    public PropertyHistory getPropertyHistory(FContext ctx, String id) throws GraphServiceError, TException {
        return ThriftSyncRouter.run(new ThriftGetPropHistory(context(ctx), id), timeout()).history;
    }

    @Override
    public EdgeHistory getEdgeHistory(FContext ctx, String id) throws GraphServiceError, TException {
        return ThriftSyncRouter.run(new ThriftGetEdgeHistory(context(ctx), id), timeout()).history;
    }

    @Override
    public void ping(FContext ctx) throws TException {
        // Answers without building a context or touching the router; it only logs.
        ActorSystemContainer.logInfo("Thrift Sync User API", "pinged");
    }

    @Override
    public List<Map<String, String>> getCommitlog(FContext ctx, long start, long end)
            throws GraphServiceError, TException {
        // The start and end bounds are passed through unchanged; report() shapes the reply into a
        // list of string maps.
        return ThriftSyncRouter.run(new ThriftGetCommitlog(context(ctx), start, end), timeout()).report();
    }

    @Override
    public Acknowledged publishLinks(FContext ctx) throws TException, GraphServiceError {
        return ThriftSyncRouter.run(new ThriftPublishLinks(context(ctx)), timeout()).acknowledge();
    }

    @Override
    public void stream(FContext ctx, String streamName, String method) throws TException, GraphServiceError {
        // The reply is discarded; the call only waits for the router to finish or for its timeout.
        ThriftSyncRouter.run(new ThriftRequestStream(context(ctx), streamName, method), timeout());
    }

    @Override
    public void notifyForUser(FContext ctx) throws TException, GraphServiceError {
        // As with stream, nothing from the reply is returned to the caller.
        ThriftSyncRouter.run(new ThriftNotifyForUser(context(ctx)), timeout());
    }

    @Override
    public void listenToStream(FContext ctx, String filepath) throws TException, GraphServiceError {
        ThriftSyncRouter.run(new ListenToStream(context(ctx), filepath), timeout());
    }

    @Override
    public StreamStatus streamStatus(FContext ctx, String filepath) throws TException, GraphServiceError {
        return ThriftSyncRouter.run(new GetStreamStatus(context(ctx), filepath), timeout()).status;
    }

    @Override
    public List<Value> values(FContext ctx, List<ElementID> elements, boolean expanded)
            throws TException, GraphServiceError {
        // The Thrift element IDs are converted to the internal graph ElementID type before the
        // message is built; a null list fails here with a NullPointerException from stream().
        List<com.calbetia.graph.graph.ElementID> convertedElements = elements.stream()
                .map(com.calbetia.graph.graph.ElementID::fromThrift)
                .collect(Collectors.toList());

        return ThriftSyncRouter.run(new ThriftGetValues(context(ctx), convertedElements, expanded), timeout()).values;
    }

    @Override
    public Graph adjacent(FContext ctx, String id) throws TException, GraphServiceError {
        return ThriftSyncRouter.run(new ThriftGetAdjacent(context(ctx), id), timeout()).graph;
    }

    @Override
    public StructuredQuery parseWarg(FContext ctx, String warg) throws TException, GraphServiceError {
        // Parsing runs locally in the caller's thread, with no router or timeout involved.
        try {
            return WargTranslations.parseWarg(warg);
        } catch (Exception e) {
            // Any exception becomes a GraphServiceError whose code is the ordinal of BAD_REQUEST,
            // so reordering that enum changes the code clients see; the exception's message is
            // kept as the error text.
            throw new GraphServiceError(false, ThriftErrorCodes.BAD_REQUEST.ordinal(), e.getMessage());
        }
    }

    @Override
    public String writeWarg(FContext ctx, StructuredQuery structuredQuery) throws TException, GraphServiceError {
        // Unlike parseWarg, failures here are not wrapped and propagate as thrown.
        return WargTranslations.writeWarg(structuredQuery);
    }

    @Override
    public Health getHealth(FContext ctx) throws TException {
        // Shares the ThriftGetHealth message with getGraphServiceHealth, but reads the health()
        // view and uses the normal timeout.
        return ThriftSyncRouter.run(new ThriftGetHealth(context(ctx)), timeout()).health();
    }

    @Override
    public Info getInfo(FContext ctx) throws TException {
        // Built entirely from constants and API.version, so it never depends on graph state.
        return new Info("w-graph-java", API.version, "github.com/example-org/graph-service");
    }

    @Override
    public GraphServiceHealth getGraphServiceHealth(FContext ctx) throws TException {
        // Same health message as getHealth, read through graphServiceHealth() with the doubled
        // timeout.
        return ThriftSyncRouter.run(new ThriftGetHealth(context(ctx)), timeout() * 2).graphServiceHealth();
    }

    @Override
    public String getUserInfo(FContext ctx) throws TException {
        // A context is built only to read its user, account and correlation fields; nothing is
        // routed.
        ThriftOp.Context context = context(ctx);
        // For example, a context with user u1, account a1 and correlation c1 yields "user=u1
        // account=a1 correlationId=c1".
        return String.format("user=%s account=%s correlationId=%s", context.user, context.account, context.correlationId);
    }

    @Override
    public ServiceHealthStatus checkServiceHealth(FContext ctx) throws TException, BaseError {
        // Always reports PASS with "Healthy" and the API version, without consulting the router,
        // unlike getHealth.
        return new ServiceHealthStatus(API.version, HealthCondition.PASS, "Healthy");
    }
}
