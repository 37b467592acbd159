/*
 * Dispatches aggregated HTTP requests by their first path segment to handler functions registered
 * in a shared static route table. Each instance keeps only the routes named when it was built.
 * Requests carrying an Upgrade header pass down the pipeline untouched. In sync mode the response
 * is built on the event loop thread and the connection is closed after writing. Otherwise the
 * response is built on the actor system dispatcher and written back by the success or failure
 * callback.
 */
package com.calbetia.graph;

import akka.dispatch.Futures;
import akka.dispatch.OnFailure;
import akka.dispatch.OnSuccess;

import com.calbetia.frugal.linking.directory.FTargetResolverService;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import scala.concurrent.Future;

class NettyHttpHandler extends ChannelInboundHandlerAdapter {

    /**
     * Shared by all instances and filled once in the static block. Keys are the first path
     * segment, so "/thrift/..." goes to the thrift handler.
     */
    static Map<String, Function<HttpRequest, FullHttpResponse>> routes = new HashMap<>();
    final boolean sync;
    /**
     * Holds an entry for each name passed to the constructor, looked up in routes at construction
     * time.
     */
    final Map<String, Function<HttpRequest, FullHttpResponse>> activeRoutes;

    static {
        routes.put("health", HealthCheckHttpHandler::handle);
        routes.put("thrift", BigskyApiHttpHandler::handleWithExceptionConversion);
        routes.put("io", ImportExportHttpHandler::handle);
        // Reuses the thrift handling, but with a processor for the linking directory service.
        routes.put("linking", req -> BigskyApiHttpHandler.handleWithExceptionConversion(req,
                new FTargetResolverService.Processor(new LinkingDirectoryAPIHandler())));
    }

    NettyHttpHandler(boolean sync, String... routeNames) {
        this.sync = sync;
        activeRoutes = new HashMap<>();
        for (String r : routeNames) activeRoutes.put(r, routes.get(r));
    }

    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        // Requests with an Upgrade header are left for a later handler, as is anything that is not
        // an HttpRequest.
        if (msg instanceof HttpRequest && HttpHeaders.getHeader((HttpRequest) msg, "Upgrade") == null) {
            if (sync) {
                FullHttpResponse response = process((HttpRequest) msg);
                // Closing after the write means sync mode serves one request per connection.
                ctx.write(response).addListener(ChannelFutureListener.CLOSE);
            } else processAsync(ctx, (HttpRequest) msg);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    static FullHttpResponse four0four() {
        return new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.NOT_FOUND,
                Unpooled.wrappedBuffer("404 Not Found".getBytes()));
    }

    void processAsync(final ChannelHandlerContext ctx, final HttpRequest msg) {
        // process runs off the event loop, so a slow route does not hold up other channels. The
        // callbacks write and flush but do not close the channel.
        Future<FullHttpResponse> f = Futures.future(() -> process(msg), ActorSystemContainer.dispatcher());
        f.onSuccess(new ContextWriter(ctx), ActorSystemContainer.dispatcher());
        f.onFailure(new FailureWriter(ctx), ActorSystemContainer.dispatcher());
    }

    final static class ContextWriter extends OnSuccess<FullHttpResponse> {
        ChannelHandlerContext ctx;

        ContextWriter(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        public void onSuccess(FullHttpResponse response) throws Throwable {
            ctx.channel().write(response);
            ctx.channel().flush();
        }
    }

    final static class FailureWriter extends OnFailure {
        ChannelHandlerContext ctx;

        FailureWriter(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        public void onFailure(Throwable throwable) throws Throwable {
            // Uses a fixed text when the throwable has no message, so the body is never built from
            // null.
            byte[] payload = (throwable.getMessage() == null ? "Warning: Throwable has no message" : throwable.getMessage()).getBytes();
            FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1,
                    HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    Unpooled.wrappedBuffer(payload));
            response.headers().set("Content-Type", "text/plain");
            response.headers().set("Content-Length", response.content().readableBytes());
            ctx.channel().write(response);
            ctx.channel().flush();
        }
    }

    /**
     * Releases the request once its route has answered.
     */
    FullHttpResponse process(HttpRequest req) {
        // Splitting the decoded path on "/" (query string already removed) leaves an empty first
        // element. So "/health?x=1" gives ["", "health"] and uri[1] is the route name, while a
        // bare "/" gives fewer than two elements and a 404.
        String[] uri = new QueryStringDecoder(req.getUri()).path().split("/");
        FullHttpResponse response;
        try {
            if (uri.length > 1 && activeRoutes.containsKey(uri[1])) response = activeRoutes.get(uri[1]).apply(req);
            else response = four0four();
        } finally {
            // Released in finally so the request is freed even when the route throws; the
            // exception still propagates to the caller.
            ReferenceCountUtil.release(req);
        }

        if (!response.headers().contains("Content-Type")) response.headers().set("Content-Type", "text/plain");
        // Set after the route has answered, so the length matches the final body and overrides any
        // value the route set.
        response.headers().set("Content-Length", response.content().readableBytes());

        return response;
    }
}
