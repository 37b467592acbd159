/*
 * Starts a Netty HTTP server on one port. Each channel decodes, aggregates and encodes HTTP around
 * a NettyHttpHandler built with this server's sync flag and route names. run binds and blocks
 * until the port is bound, and stop shuts down both event loop groups. The isRunning flag makes a
 * repeated run or stop do nothing.
 */
package com.calbetia.graph;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

public class NettyHttpServer {
    /** The largest request body buffered, in bytes; a larger one is answered 413. */
    static final int maxContentLength = 100 * 1024 * 1024;

    private int port;
    EventLoopGroup bossGroup;
    EventLoopGroup workerGroup;
    ChannelFuture f;
    boolean isRunning;
    boolean sync;
    String[] routes;

    public NettyHttpServer(int port, boolean sync, String... routes) {
        this.port = port;
        isRunning = false;
        this.routes = routes;
        this.sync = sync;
    }

    public void run() throws Exception {
        if (isRunning) return;
        isRunning = true;
        // The boss group accepts connections and hands each accepted channel to the worker group
        // for I/O.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Each accepted channel gets its own handler instance, though all of them
                        // share the static route table.
                        createPipeline(ch.pipeline());
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true);
        // sync blocks until the port is bound and rethrows a bind failure to the caller.
        f = b.bind(port).sync();
    }

    public void stop() {
        if (isRunning) {
            try {
                workerGroup.shutdownGracefully();
                bossGroup.shutdownGracefully();
            } finally {
                // Cleared in finally so the server can be started again even if a shutdown call
                // throws.
                isRunning = false;
            }
        }
    }

    void createPipeline(ChannelPipeline pipeline) {
        // Order matters: the decoder and aggregator turn inbound bytes into one full request
        // before the handler sees it, and the encoder serialises the handler's responses on the
        // way out.
        pipeline.addLast("http-request-decoder", new HttpRequestDecoder() );
        HttpObjectAggregator aggregator = new HttpObjectAggregator(maxContentLength);
        pipeline.addLast("aggregator", aggregator );
        pipeline.addLast("http-response-encoder", new HttpResponseEncoder() );
        pipeline.addLast("http-handler", new NettyHttpHandler(sync, routes));
    }
}
