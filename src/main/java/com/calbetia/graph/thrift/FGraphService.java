/*
 * Declares the calls a frugal handler of the user graph API implements, each taking the request
 * context first, and a Processor that gives such a handler, this interface and GraphService to
 * FBaseProcessor. The calls cover structure, changesets, per-user keys, versioned queries and
 * graph reads, history, warg parsing and writing, streams and health probes. Failures surface as
 * GraphServiceError, whose code the tests compare with ThriftErrorCodes ordinals.
 */
package com.calbetia.graph.thrift;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.processor.FBaseProcessor;
import com.calbetia.frugal.protocol.FContext;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * The user API over frugal: each call takes the request context, then the arguments of the
 * same-named method of GraphService, whose generated payloads carry it.
 */
public class FGraphService {

    public interface Iface {
        Structure getStructure(FContext ctx) throws GraphServiceError, TException;

        String graphCorrelationID(FContext ctx) throws TException, GraphServiceError;

        /**
         * The tests show the returned Acknowledged counting the changes applied: three for a
         * changeset of three.
         */
        Acknowledged applyChangeset(FContext ctx, ChangeSet changeSet) throws GraphServiceError, TException;

        Acknowledged setKey(FContext ctx, Key key, String value) throws GraphServiceError, TException;

        /**
         * Keys belong to the caller in the tests: a key set by one member reads as an UNAVAILABLE
         * error for another.
         */
        String getKey(FContext ctx, Key key) throws GraphServiceError, TException;

        StructuredResult query(FContext ctx, GraphVersion version, Query query, OutputFormat format)
            throws GraphServiceError, TException;

        Graph graph(FContext ctx, GraphVersion version) throws GraphServiceError, TException;

        Graph subgraph(FContext ctx, GraphVersion version, String subgraph) throws GraphServiceError, TException;

        PropertyHistory getPropertyHistory(FContext ctx, String id) throws GraphServiceError, TException;

        EdgeHistory getEdgeHistory(FContext ctx, String id) throws GraphServiceError, TException;

        void ping(FContext ctx) throws TException;

        /**
         * The tests pass millisecond clock times for start and end.
         */
        List<Map<String, String>> getCommitlog(FContext ctx, long start, long end) throws GraphServiceError, TException;

        Acknowledged publishLinks(FContext ctx) throws TException, GraphServiceError;

        void stream(FContext ctx, String streamName, String method) throws TException, GraphServiceError;

        void notifyForUser(FContext ctx) throws TException, GraphServiceError;

        void listenToStream(FContext ctx, String filepath) throws TException, GraphServiceError;

        StreamStatus streamStatus(FContext ctx, String filepath) throws TException, GraphServiceError;

        /**
         * Returns one Value per element, in request order; an unknown vertex gives a Value with
         * missing set instead of an error.
         */
        List<Value> values(FContext ctx, List<ElementID> elements, boolean expanded) throws TException, GraphServiceError;

        Graph adjacent(FContext ctx, String id) throws TException, GraphServiceError;

        /**
         * Parses warg text into a StructuredQuery; text that does not parse fails with the
         * BAD_REQUEST code.
         */
        StructuredQuery parseWarg(FContext ctx, String warg) throws TException, GraphServiceError;

        String writeWarg(FContext ctx, StructuredQuery structuredQuery) throws TException, GraphServiceError;

        Health getHealth(FContext ctx) throws TException;

        Info getInfo(FContext ctx) throws TException;

        GraphServiceHealth getGraphServiceHealth(FContext ctx) throws TException;

        String getUserInfo(FContext ctx) throws TException;

        ServiceHealthStatus checkServiceHealth(FContext ctx) throws TException, BaseError;
    }

    public static class Processor extends FBaseProcessor {
        public Processor(Iface handler) {
            super(handler, Iface.class, GraphService.class);
        }
    }
}
