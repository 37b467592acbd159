/*
 * Answers an HTTP health probe by running a ThriftGetHealth op through ThriftSyncRouter and
 * mapping the reported status to an HTTP code and a short plain-text body. Any exception while
 * fetching health becomes an ERROR status, so a failed lookup still produces a response.
 */
package com.calbetia.graph;

import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.Status;
import com.calbetia.graph.messages.ThriftGetHealth;
import com.calbetia.graph.messages.ThriftOp;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.UUID;

/**
 * Handle a basic health check
 */
public class HealthCheckHttpHandler {

    public static FullHttpResponse handle(HttpRequest req) {
        byte[] payload;
        HttpResponseStatus status;
        final boolean keepAlive =  HttpHeaders.isKeepAlive(req);
        // HTTP 200 => healthy
        // HTTP 429 => dependency down
        // HTTP 500 => health check failed
        Health health = getHealth();
        // Only HEALTHY gives 200 and only ERROR gives 500; every other status value falls through
        // to 429.
        if (health.getStatus().equals(Status.HEALTHY)) {
            status = HttpResponseStatus.OK;
            payload = "ok".getBytes();
        } else if (health.getStatus().equals(Status.ERROR)) {
            status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
            payload = "failed".getBytes();
        } else {
            status = HttpResponseStatus.TOO_MANY_REQUESTS;
            payload = "dependency down".getBytes();
        }

        // Write result to http response.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(payload));
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain");
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.content().readableBytes());
        // The Connection header is set only when the request asked for keep-alive; otherwise none
        // is added.
        if (keepAlive) response.headers().set(HttpHeaders.Names.CONNECTION, "keep-alive");
        return response;
    }

    private static Health getHealth() {
        try {
            // Each check uses a fresh random UUID in its context and a fixed 5000L timeout; an
            // exception's message becomes the ERROR description, which handle maps to 500.
            return ThriftSyncRouter.run(new ThriftGetHealth(new ThriftOp.Context("0","", UUID.randomUUID().toString(), null)), 5000L).health();
        } catch (Exception e) {
            return new Health(Status.ERROR, e.getMessage());
        }
    }
}
