package com.calbetia.graph;

import com.calbetia.frugal.internal.Headers;
import com.calbetia.frugal.processor.FProcessor;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.graph.thrift.FBigskyGraphService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

public class BigskyApiHttpHandler {

    private static FBigskyGraphService.Processor processor;
    private static FProtocolFactory fProtocolFactory;

    public static FullHttpResponse handle(HttpRequest req) throws IOException {
        return handle(req, null);
    }

    /**
     * Serves the request with the given processor, or with FBigskyGraphService's when it is null.
     */
    static FullHttpResponse handle(HttpRequest req, FProcessor served) throws IOException {

        byte[] payload;
        try {
            // Initialize processor and protocol factory on first run.
            // We use lazy initialization so that the service only starts when a request is sent.
            initProcessorProtocolFactory();

            // Get thrift input stream.
            FullHttpRequest fullRequest = (FullHttpRequest) req;
            ByteBuf content = fullRequest.content();
            if (!content.isReadable()) {
                throw new Exception("No http request was sent");
            }
            InputStream thriftIn = new ByteBufInputStream(content);

            // Read Headers.
            HttpHeaders requestHeaders = req.headers();
            Map<String, String> headerMap = new HashMap<>();
            requestHeaders.forEach(header -> {
                String k = header.getKey();
                String v = header.getValue();
                if (k.equals("Membership") || k.equals("User") || k.equals("Account")) { // headers must be lowercase
                    k = k.toLowerCase();
                }
                headerMap.put(k, v);
            });

            // Create frugal buffers to process in middleware and provide input to Thrift service.
            // Both are in memory: the request is written whole before the processor reads it, and
            // the reply whole before it is read back.
            FContext ctx = new FContext();
            ctx.addRequestHeaders(headerMap);
            ByteArrayOutputStream thriftToFrugal = new ByteArrayOutputStream();
            thriftToFrugal.write(Headers.encode(headerMap));
            thriftToFrugal.write(IOUtils.toString(thriftIn, "UTF-8").getBytes());
            InputStream frugalIn = new ByteArrayInputStream(thriftToFrugal.toByteArray());


            // create frugal thrift in/out
            ByteArrayOutputStream frugalOut = new ByteArrayOutputStream();
            TTransport transport = new TIOStreamTransport(frugalIn, frugalOut);
            FProtocol inProtocol = fProtocolFactory.getProtocol(transport);
            FProtocol outProtocol = fProtocolFactory.getProtocol(transport);

            // Process request to service and capture response.
            (served != null ? served : processor).process(inProtocol, outProtocol);
            final byte[] responseBytes = frugalOut.toByteArray();
            final int payloadStart = responseBytes[4]; // thrift writes length of frame in first 4 bytes + 1 for frame type
            payload = Arrays.copyOfRange(responseBytes, payloadStart + 5, responseBytes.length);
        } catch (Exception e) {
            ActorSystemContainer.logError("BigskyApiHttpHandler", e);
            payload = "Error processing thrift request".getBytes();
        }

        // Write result to http response.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(payload));
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain");
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    public static FullHttpResponse handleWithExceptionConversion(HttpRequest req) {
        return handleWithExceptionConversion(req, null);
    }

    static FullHttpResponse handleWithExceptionConversion(HttpRequest req, FProcessor served) {
        try {
            return handle(req, served);
        } catch (Exception e) {
            ActorSystemContainer.logError("Bigsky http thrift request", e);
            return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR, Unpooled.wrappedBuffer(e.getMessage().getBytes()));
        }
    }

    /**
     * Initialize Bigsky Graph API processor and protocol factory iff they have not yet been initialized.
     */
    private static void initProcessorProtocolFactory() {
        if (processor == null) {
            BigskyGraphApiHandler handler = new BigskyGraphApiHandler();
            processor = new FBigskyGraphService.Processor(handler);
            fProtocolFactory = new FProtocolFactory(new TJSONProtocol.Factory());
        }
    }
}
