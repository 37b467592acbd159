package com.calbetia.graph;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.transport.FClient;
import com.calbetia.frugal.transport.FTransport;
import com.calbetia.graph.thrift.*;
import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.Options;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.thrift.TBase;
import org.codehaus.jackson.map.ObjectMapper;
import standin.IdentityServer;
import standin.LinkingApiServer;

/**
 * Starts the server once per test JVM, as the program joins it: the identity and linking-api
 * stand-ins, the actor system with a fresh test account, and the API servers; and calls it the way
 * a client does, with frugal frames over NATS and HTTP.
 */
public class Harness {
    public static final String ACCOUNT = "t" + Long.toString(System.currentTimeMillis(), 36);
    /** A second account, for the jobs that clear or restart one. */
    public static final String SCRATCH = ACCOUNT + "s";
    public static final String ADMIN = "m-ada";
    public static final String USER = "m-bob";
    public static IdentityServer identity;
    public static LinkingApiServer linking;
    public static Client client;
    static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("accounts", Arrays.asList(account(ACCOUNT, true), account(SCRATCH, true), account("dormant", false),
            account("idle", false)));
        List<Map<String, Object>> members = Arrays.asList(member(ADMIN, "Ada", "ada", List.of("soxAdmin")),
            member(USER, "Bob", "bob", List.of()));
        data.put("memberships", Map.of(ACCOUNT, members, SCRATCH, members));
        File file = File.createTempFile("identity", ".json");
        new ObjectMapper().writeValue(file, data);
        identity = new IdentityServer(18080, file);
        linking = new LinkingApiServer("nats://127.0.0.1:4222");
        ActorSystemContainer.start();
        ApiServers.start();
        client = new Client(new Options("graph-test"));
        client.open();
        await(() -> user(as(USER), "getStructure") != null, 90);
        started = true;
    }

    static Map<String, Object> account(String id, boolean sox) {
        return Map.of("id", id, "name", id.toUpperCase(), "sox_enabled", sox);
    }

    static Map<String, Object> member(String id, String first, String username, List<String> permissions) {
        return Map.of("resource-id", id, "permission_list", permissions, "user_firstname", first, "user_lastname", "Tester",
            "user", Map.of("username", username, "email", username + "@example.com"));
    }

    /** The request context of a member of the test account. */
    public static FContext as(String membership) {
        return in(ACCOUNT, membership);
    }

    public static FContext in(String account, String membership) {
        return new FContext().addRequestHeader("account", account).addRequestHeader("membership", membership)
            .addRequestHeader("user", "u-" + membership);
    }

    /** The Authorization header of a member of an account. */
    public static String bearer(String account, String membership) throws Exception {
        return "Bearer " + IdentityServer.jwt(Map.of("account", account, "membership", membership, "user", "u-" + membership));
    }

    /** Fetches the file a /io export answered with, with the cookie it set. */
    public static HttpResponse<byte[]> download(HttpResponse<byte[]> link) throws Exception {
        String cookie = link.headers().firstValue("Set-Cookie").get().split(";")[0];
        return http("GET", "http://127.0.0.1:8123" + new String(link.body()), null, "Cookie", cookie);
    }

    /** A context whose bearer token carries the given claims. */
    public static FContext token(Map<String, Object> claims) throws Exception {
        return new FContext().addRequestHeader("Authorization", "Bearer " + IdentityServer.jwt(claims));
    }

    public static Object user(FContext ctx, String method, Object... args) throws Exception {
        return call("graphJavaUser" + API.thriftMajorVersion(), GraphService.class, ctx, method, args);
    }

    public static Object admin(FContext ctx, String method, Object... args) throws Exception {
        return call("graphJavaAdmin" + API.thriftMajorVersion(), AdminService.class, ctx, method, args);
    }

    /** Calls a service over NATS with the payloads of the plain Thrift service. */
    public static Object call(String subject, Class<?> service, FContext ctx, String method, Object... args) throws Exception {
        FTransport transport = client.provideClient(subject).getTransport();
        transport.open();
        Class<?> argsClass = Class.forName(service.getName() + "$" + method + "_args");
        Constructor<?> c = Arrays.stream(argsClass.getConstructors()).filter(k -> k.getParameterCount() == args.length
            && (args.length != 1 || args[0] == null || !k.getParameterTypes()[0].equals(argsClass))).findFirst().get();
        FClient fc = new FClient(transport, new FProtocolFactory(new Options("graph-test").newThriftProtocolFactory()));
        return fc.call(ctx, method, (TBase) c.newInstance(args),
            (TBase) Class.forName(service.getName() + "$" + method + "_result").getDeclaredConstructor().newInstance());
    }

    public static HttpResponse<byte[]> http(String method, String url, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers.length > 0) {
            b.headers(headers);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Applies the changes as the member, at the graph's current version, and waits until queries see them. */
    public static Acknowledged apply(String membership, DataChange... changes) throws Exception {
        return applyIn(ACCOUNT, membership, changes);
    }

    public static Acknowledged applyIn(String account, String membership, DataChange... changes) throws Exception {
        String version = (String) user(in(account, membership), "graphCorrelationID");
        Acknowledged ack = (Acknowledged) user(in(account, membership), "applyChangeset",
            new ChangeSet(account, null, System.currentTimeMillis(), Arrays.asList(changes), version, membership));
        // the reply may come before the queries see the new graph
        await(() -> !version.equals(user(in(account, membership), "graphCorrelationID")), 10);
        return ack;
    }

    /** The context of a super admin (a role only the bearer token carries). */
    public static FContext superAdmin(String account) throws Exception {
        return new FContext().addRequestHeader("Authorization", "Bearer " + IdentityServer.jwt(Map.of("account", account,
            "membership", ADMIN, "user", "u-" + ADMIN, "roles", List.of("super-admin|super-admin"))));
    }

    /** The vertices of an account's graph, as the admin reads them. */
    public static Map<String, Vertex> vertices(String account) throws Exception {
        return ((Graph) user(in(account, ADMIN), "graph", GraphVersion.current(true))).vertices;
    }

    /** The test structure: Doc (title, size) owning Notes (text) through "has". */
    public static DataChange docStructure() {
        Map<String, TypeDescription> types = new HashMap<>();
        types.put("Doc", new TypeDescription(Arrays.asList(new Property("title", true).setType(Value.str("")),
            new Property("size", false).setType(Value.integer(0))), new HashMap<>(),
            Map.of("has", new EdgeDescription(Set.of("Note"), false)), false));
        types.put("Note", new TypeDescription(List.of(new Property("text", true).setType(Value.str(""))),
            Map.of("has", new EdgeDescription(Set.of("Doc"), false)), new HashMap<>(), false));
        return DataChange.structureSet(new Structure(types));
    }

    public static DataChange vertex(String id, String type, Object... props) {
        Map<String, Value> values = new HashMap<>();
        values.put("@type", Value.str(type));
        for (int i = 0; i < props.length; i += 2) {
            values.put((String) props[i], props[i + 1] instanceof Integer ? Value.integer((Integer) props[i + 1]) : Value.str((String) props[i + 1]));
        }
        return DataChange.vertexCreate(new VertexCreate(id, values));
    }

    /** Waits until the condition holds (exceptions count as not yet), up to the given seconds. */
    public static void await(Callable<Boolean> condition, int seconds) throws Exception {
        Exception last = null;
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(250)) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
        }
        throw new AssertionError("condition not met in " + seconds + " s", last);
    }
}
