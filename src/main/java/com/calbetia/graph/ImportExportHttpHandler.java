/*
 * Serves HTTP import and export requests under /io: route picks a handler by method and path,
 * checking the Authorization token against the account in the URL first, and handle runs it, turns
 * Forbidden into 403 and other exceptions into 500, then adds CORS headers. Exports don't return
 * file bodies directly: the bytes are held in the shared files map under a random key, the
 * response body is the path /io/file/<key>, and a cookie carrying a second random token is set,
 * which a later GET of that path must send back. Entries older than ten minutes are pruned at the
 * start of each request. Imports read the PUT body, raw or a multipart 'file' part, into bytes and
 * succeed only when the op's acknowledgement reports changes.
 */
package com.calbetia.graph;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.importer.ExcelImporterOp;
import com.calbetia.graph.messages.ThriftGetHistoryCSV;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.ThriftOp.Context;
import com.calbetia.graph.messages.ThriftStaticHandlerOp;
import com.calbetia.graph.thrift.Acknowledged;
import com.calbetia.messaging_sdk.iam.IamContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostMultipartRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import static io.netty.handler.codec.http.HttpHeaders.getHeader;
import static io.netty.handler.codec.http.HttpHeaders.setHeader;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static io.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jose4j.jwt.NumericDate;

@SuppressWarnings("restriction")
public class ImportExportHttpHandler {
    /**
     * 10*60*1000 = 600000 ms, the age after which clean drops an entry; it matches the 10*60
     * second max-age of the cookie set in fileUrl.
     */
    static final long keepFilesForMillis = 10*60*1000;

    /**
     * An export waiting to be fetched: created is the epoch millis clean compares against, and
     * token is a random UUID, separate from the map key, that the download cookie must carry.
     */
    static class Downloadable {
        long created;
        byte[] contents;
        String mimetype;
        String fileName;
        String token;

        public Downloadable(byte[] contents, String mimetype, String fileName) {
            created = new Date().getTime();
            token = UUID.randomUUID().toString();
            this.contents = contents;
            this.mimetype = mimetype;
            this.fileName = fileName;
        }
    };

    /**
     * One cookie name per key, so several pending downloads each keep their own token.
     */
    final static String authCookie(String key) {
        return "calbetia_graph_download_" + key;
    }

    /**
     * Shared by every request; a ConcurrentHashMap lets clean remove entries while streaming over
     * it and while other entries are added or read.
     */
    volatile static Map<String, Downloadable> files = new ConcurrentHashMap<>();

    /**
     * Client ids accepted on the service path in getContext, which skips the check of the token's
     * account against the URL.
     */
    public static List<String> whitelistedServices = Arrays.asList("w-titan-server");
    protected static NumericDate now;

    /**
     * Raised for authorization failures; handle answers it with 403 and the message as body, while
     * any other exception becomes 500.
     */
    static class Forbidden extends Exception {
        public Forbidden(String message) {
            super(message);
        }
    }

    
	/**
	 * In milliseconds; passed both to each op and to ThriftSyncRouter.run.
	 */
	public static long timeout = ActorSystemContainer.extraLongTime.toMillis();

    /**
     * Builds the response in two steps: route yields a deferred handler, then that handler runs
     * inside the same try, so a Forbidden from getContext during routing and any failure of the
     * work itself are both turned into responses here.
     */
    public static FullHttpResponse handle(HttpRequest req) {
        clean();
        FullHttpResponse response;

        try {
            ThrowingSupplier<FullHttpResponse> handler = route(req);
            // This 404 returns before the CORS step, so it carries no CORS headers.
            if (handler == null) return NettyHttpHandler.four0four();
            response = handler.get();
        } catch (Forbidden f) {
            ActorSystemContainer.logWarning("Import/Export http request", f.getMessage());
            response = new DefaultFullHttpResponse(HTTP_1_1, FORBIDDEN, Unpooled.wrappedBuffer(f.getMessage().getBytes()));
        } catch (Exception e) {
            ActorSystemContainer.logError("Import/Export http request", e);
            response = new DefaultFullHttpResponse(HTTP_1_1, INTERNAL_SERVER_ERROR, Unpooled.wrappedBuffer(e.getMessage().getBytes()));
        }
        
        // With no Origin header the empty string reaches isAllowedOrigin, which rejects it, so
        // headers are added only when the config is "*".
        String origin = getHeader(req, "Origin", "");
        return appeaseCORSGods(origin, response);
    }

    /**
     * OPTIONS preflights are answered before any token check. The path is split and its first two
     * segments dropped: "/io/acct/template?warg=x" splits into ["", "io", "acct", "template"] and
     * leaves path = ["acct", "template"].
     */
    static ThrowingSupplier<FullHttpResponse> route(HttpRequest request) throws Forbidden {
        HttpMethod method = request.getMethod();
        if (method == HttpMethod.OPTIONS) {
            return () -> new DefaultFullHttpResponse(HTTP_1_1, OK);
        }

        QueryStringDecoder qsd = new QueryStringDecoder(request.getUri());
        // String.split drops trailing empty strings, so "/io/acct/" gives the same path as
        // "/io/acct".
        List<String> fullpath = Arrays.asList(qsd.path().split("/"));
        // [ "", "io", "account-id", ...rest ]
        List<String> path = fullpath.subList(2, fullpath.size());
        
        if (path.size() == 0) return null;

        // Downloads are matched before getContext, so they need no Authorization header; the
        // cookie check in getFile takes its place. A GET to /io/file/x therefore never reaches an
        // account named "file".
        if ((method == HttpMethod.GET) && (path.size() == 2) && path.get(0).equals("file")) {
            // path = [ "file", "key" ]
            return () -> getFile(path.get(1), request);
        }

        String account = path.get(0);
        // Every other route validates the token here, before dispatching on the method; a mismatch
        // throws Forbidden out of route.
        final ThriftOp.Context context = getContext(account, request);

        if (method == HttpMethod.GET) {
            // http://host/io/account-id
            if (path.size() == 1) {
                return () -> exportAccount(context);
            }
            
            // http://host/io/account-id/<export type>
            if (path.size() == 2) {
                // A prefix test, so "templates" also matches; the same holds for "history" below,
                // and any other second segment is taken as a report vertex id.
                if (path.get(1).startsWith("template")) {
                    List<String> warg = qsd.parameters().get("warg");
                    if (warg == null || warg.isEmpty()) {
                        return () -> new DefaultFullHttpResponse(HTTP_1_1, BAD_REQUEST,
                            Unpooled.wrappedBuffer("Template exports require a query parameter 'warg'".getBytes()));
                    }
                    // Only the first 'warg' value is used.
                    return () -> exportTemplate(context, warg.get(0));
                }

                if (path.get(1).startsWith("history")) {
                    return () -> exportHistory(context, qsd.parameters());
                }

                return () -> exportReport(context, path.get(1));
            }
        } else if (method == HttpMethod.PUT) {
            // http://host/io/account-id/profile?strict=false (true)
            // http://host/io/account-id
            
            final ByteBuf content;
            // The body is read during routing and captured by the lambda; the cast assumes an
            // aggregated request, and any exception here, the cast included, yields the multipart
            // error message.
            try {
                content = getContent((FullHttpRequest) request);
            } catch (Exception e) {
                return () -> new DefaultFullHttpResponse(HTTP_1_1, BAD_REQUEST, Unpooled.wrappedBuffer("Multipart PUT must define a file upload part named 'file'".getBytes()));
            }

            if (path.size() == 1) {
                return () -> importAccount(context, content);
            }

            if (path.size() == 2 && path.get(1).equals("profile")) {
                
                List<String> sp = qsd.parameters().get("strict");
                // True when the first value starts with t or T, e.g. "True" or "t"; an absent
                // parameter or "false" gives false.
                boolean strict = sp != null && !sp.isEmpty() && sp.get(0).toLowerCase().startsWith("t");

                return () -> importExcel(context, content, strict);
            }
        }

        // Reached by GET with three or more segments, PUT to other paths, or any other method, and
        // handle turns it into 404.
        return null;
    }
    
    /**
     * Returns the bytes to import: for multipart, a copy of the 'file' FileUpload part; otherwise
     * request.content() unchanged. A multipart body without such a part throws.
     */
    static ByteBuf getContent(FullHttpRequest request) throws Exception {
        HttpPostMultipartRequestDecoder mrd;
        try {
            // A duplicate, so that a decoder that reads the body and then fails leaves it whole
            mrd = new HttpPostMultipartRequestDecoder(request.duplicate());
        } catch (Exception e) {
            // not a multipart request
            return request.content();
        }

        try {
            if (mrd.isMultipart()) {
                for (InterfaceHttpData part : mrd.getBodyHttpDatas()) {
                    if (part.getName().equals("file") && part.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
                        FileUpload file = (FileUpload) part;
                        // a copy, as destroying the decoder releases the upload
                        return Unpooled.copiedBuffer(file.content());
                    }
                }

                throw new Exception( "Multipart requires a 'file' part");
            }

            return request.content();
        } finally {
            // Runs on every exit, including after the copy is returned, which is why the upload
            // was copied rather than returned as is.
            mrd.destroy();
        }
    }

    /**
     * Echoes the request's own origin rather than "*", since credentials are allowed. With config
     * "*" any origin is echoed; otherwise it must appear in the list, and when it doesn't the
     * response is returned without CORS headers.
     */
    static FullHttpResponse appeaseCORSGods(String origin, FullHttpResponse response) {
        // appease Frankenstein's Monster, er, the CORS gods.
        String allowedOrigins = GlobalConfiguration.get("CORS_ALLOWED_ORIGINS");
        if (allowedOrigins.equals("*") || isAllowedOrigin(allowedOrigins, origin)) {
            response.headers().set("Access-Control-Allow-Origin", origin);
            response.headers().set("Access-Control-Allow-Credentials", "true");
            response.headers().set("Access-Control-Allow-Headers",
                "Authorization, Cache-Control, Content-Length, Content-Size, Content-Type, User-Agent, X-HTTP-Method-Override");
            response.headers().set("Access-Control-Allow-Methods",
                "OPTIONS, GET, PUT");
            response.headers().set("Access-Control-Expose-Headers",
                "Access-Control-Allow-Credentials, Access-Control-Allow-Headers, Access-Control-Allow-Methods, Access-Control-Allow-Origin, Access-Control-Expose-Headers, Access-Control-Max-Age, Access-Control-Request-Method, Cache-Control, Content-Disposition, Content-Encoding, Content-Length, Content-Security-Policy, Content-Size, Content-Type, ETag, Expires, Last-Modified, Strict-Transport-Security, Vary, X-Content-Type-Options, X-Frame-Options");
        }

        return response;
    }

    private static boolean isAllowedOrigin(String allowedOrigins, String origin) {
        if (origin.isEmpty()) return false;
        // The list splits on runs of commas and whitespace, so "one, two  three" yields one, two
        // and three; the origin must equal an entry exactly.
        return Arrays.stream(allowedOrigins.split("[,\\s]+")).anyMatch(origin::equals);
    }

    /**
     * Returns 404 for an unknown or already pruned key and throws Forbidden when the cookie is
     * missing or holds another token. The entry stays in the map after a download and is removed
     * only by clean.
     */
    static FullHttpResponse getFile(String key, HttpRequest request) throws Forbidden {
        Downloadable d = files.get(key);
        if (d == null) {
            return new DefaultFullHttpResponse(HTTP_1_1, NOT_FOUND,
                Unpooled.wrappedBuffer("No resource is stored with the requested key".getBytes()));
        }

        if (!hasAuthCookie(request, authCookie(key), d.token)) {
            throw new Forbidden("Request for file resource does not set appropriate authorization cookie");
        }

        FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK, Unpooled.wrappedBuffer(d.contents));
        response.headers().set("Content-Type", d.mimetype);
        // The stored file name is placed between quotes as is.
        response.headers().set("content-disposition", "attachment; filename= \"" + d.fileName + "\"");

        Cookie cookie = new DefaultCookie(authCookie(key), "");
        // A negative max-age tells the client to drop the download cookie once the file is served.
        cookie.setMaxAge(-10*60);
        setHeader(response, "Set-Cookie", ServerCookieEncoder.STRICT.encode(cookie));

        return response;
    }

    static boolean hasAuthCookie(HttpRequest request, String cookie, String token) {
        // A missing Cookie header decodes to an empty set, so the result is false; true needs one
        // cookie matching both name and value exactly.
        Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(getHeader(request, "Cookie", ""));
        Stream<Cookie> ac = cookies.stream().filter(c -> c.name().equals(cookie) && c.value().equals(token));
        return ac.findFirst().isPresent();
    }
    
    /**
     * Uses one timestamp for the pass and removes entries strictly older than ten minutes: an
     * entry created at t goes at the first request after t + 600000.
     */
    static void clean() {
        long now = new Date().getTime();
        Stream<String> old = files.entrySet().stream()
            .filter(e -> (now - e.getValue().created) > keepFilesForMillis)
            .map(Map.Entry::getKey);

        old.forEach(files::remove);
    }
    
    /**
     * A service path needs no membership id, both scopes, a whitelisted client id and a non-empty
     * CorrelationId; it builds a Context with "0" ids around the URL's account. Otherwise the
     * Context comes from the token and its account must equal the URL's.
     */
    static Context getContext(String account, HttpRequest req) throws Forbidden {
    	try {
    		FContext fc = new FContext();
    		fc.addRequestHeader("Authorization", getHeader(req, "Authorization", ""));
    		IamContext iam = new IamContext(fc);

    		if((iam.getMembershipId() == null) && iam.hasAllScopes("sox|r", "sox|w") &&
    				whitelistedServices.contains(iam.getClientId()) && (!getHeader(req, "CorrelationId", "").isEmpty())) {
    			String cid = getHeader(req, "CorrelationId", "");
    			return new Context("0", account, "0", cid, true);
    		}
    	
	        Context context = new Context(fc);
	
	        if (!context.account.equals(account)) {
	            throw new Forbidden("URL asserts account " + account + " but token is for " + context.account);
	        }
	
	        return context;
    	} catch(Exception e) {
    		ActorSystemContainer.logError("Token validation", e);
    		throw new Forbidden(e.getMessage());
    	}
    }

    /**
     * Stores the bytes under a fresh random key and returns the download path as plain text. The
     * cookie has path "/" so it is sent with the later GET of /io/file/<key>, and lasts as long as
     * the entry.
     */
    static FullHttpResponse fileUrl(byte[] bytes, String contentType, String fileName) {
        String key = UUID.randomUUID().toString();
        Downloadable d = new Downloadable(bytes, contentType, fileName);
        files.put(key, d);
        String path = "/io/file/" + key;
        FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK, Unpooled.wrappedBuffer(path.getBytes()));
        response.headers().set("Content-Type", "text/plain");

        Cookie cookie = new DefaultCookie(authCookie(key), d.token);
        cookie.setMaxAge(10*60);
        cookie.setPath("/");
        setHeader(response, "Set-Cookie", ServerCookieEncoder.STRICT.encode(cookie));

        return response;
    }

    static FullHttpResponse acknowledgeOp(ThriftOp op) throws Exception {
        op = ThriftSyncRouter.run(op, timeout);
        Acknowledged ack = op.acknowledge();
        // 200 with an empty body only when changes is set and positive; unset or zero gives 400.
        if (ack.isSetChanges() && ack.changes > 0) return new DefaultFullHttpResponse(HTTP_1_1, OK);
        return new DefaultFullHttpResponse(HTTP_1_1, BAD_REQUEST, Unpooled.wrappedBuffer("No changes specified".getBytes()));
    }

    // returns a url
    static FullHttpResponse exportAccount(Context context) throws Exception {
        ThriftStaticHandlerOp op = new ThriftStaticHandlerOp(context, "exportAccount",
            TypeConversions.makeMap("@account", context.account), ImportExportOps::exportAccount, timeout, true);
        op = ThriftSyncRouter.run(op, timeout);

        // The op's result is taken to be the exported bytes.
        byte[] bytes = (byte[]) op.result();

        // Named by account resource id and current epoch millis.
        String fn = String.format("account_%s_%d.bin", context.accountResourceId, new Date().getTime());
        return fileUrl(bytes, "application/octet-stream", fn);
    }

    // returns a url
    static FullHttpResponse exportTemplate(Context context, String warg) throws Exception {
        ThriftStaticHandlerOp op = new ThriftStaticHandlerOp(context, "exportTemplate",
            TypeConversions.makeMap("warg", warg, "@uid", context.membershipResourceId), ImportExportOps::templateExcelExport, timeout, true);
        op = ThriftSyncRouter.run(op, timeout);

        byte[] bytes = (byte[]) op.result();

        String fn = String.format("template_%s_%d.xlsx", context.accountResourceId, new Date().getTime());
        return fileUrl(bytes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", fn);
    }

    // returns a url
    static FullHttpResponse exportHistory(Context context, Map<String, List<String>> params) throws Exception {
        // A missing or unparsable 'from' falls back to 0, e.g. ?from=abc exports from the start of
        // the epoch.
        long from;
        try {
            from = Long.parseLong(params.get("from").get(0));
        } catch(Exception e) {
            from = 0;
        }
        
        long until;
        try {
            // A missing or unparsable 'until' falls back to the current time.
            until = Long.parseLong(params.get("until").get(0));
        } catch(Exception e) {
            until = new Date().getTime();
        }

        String fn = String.format("changesTo_%s_from_%d_until_%d.csv", context.accountResourceId, from, until);

        ThriftGetHistoryCSV op = new ThriftGetHistoryCSV(context, from, until);
        op = ThriftSyncRouter.run(op, timeout);
        return fileUrl(op.file, "text/csv", fn);
    }

    // returns a url
    static FullHttpResponse exportReport(Context context, String vertex) throws Exception {
        ThriftStaticHandlerOp op = new ThriftStaticHandlerOp(context, "exportTemplate",
            TypeConversions.makeMap("@id", vertex, "@uid", context.membershipResourceId),
            ImportExportOps::reportExcelExport, timeout, false);
        op = ThriftSyncRouter.run(op, timeout);
        byte[] bytes = (byte[]) op.result();

        // Unlike the other exports, the name uses the vertex id instead of the account.
        String fn = String.format("report_%s_%d.xlsx", vertex, new Date().getTime());
        return fileUrl(bytes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", fn);
    }

    /**
     * Copies exactly the readable bytes: nioBuffer exposes them without moving the buffer's reader
     * index.
     */
    static byte[] read(ByteBuf buf) {
        ByteBuffer b = buf.nioBuffer();
        int size = b.remaining();
        byte[] out = new byte[size];
        b.get(out);
        return out;
    }

    /**
     * Parameters shared by both imports; the body is copied into a byte array under "file".
     */
    static Map<String, Object> importParams(Context context, ByteBuf content) {
        Map<String, Object> params = new HashMap<>();
        params.put("@account", context.account);
        params.put("http", true);

        params.put("file", read(content));
        params.put("@uid", context.user);

        return params;
    }

    static FullHttpResponse importAccount(Context context, ByteBuf content) throws Exception {
        Map<String, Object> params = importParams(context, content);
        return acknowledgeOp(new ThriftStaticHandlerOp(context, "admin.importAccount", params, ImportExportOps::importAccount, timeout, true));
    }

    static FullHttpResponse importExcel(Context context, ByteBuf content, boolean strict) throws Exception {
        Map<String, Object> params = importParams(context, content);
        // Added on top of the shared parameters, for the Excel importer only.
        params.put("strict", strict);
        return acknowledgeOp(new ExcelImporterOp(context, params));
    }

    /**
     * Lets route return lambdas that throw checked exceptions, so they reach handle's catch
     * blocks.
     */
    @FunctionalInterface
    static interface ThrowingSupplier<T> {
        T get() throws Exception;
    }
}
