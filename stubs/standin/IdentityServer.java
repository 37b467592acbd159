// Stand-in for the identity service (a sign-in service of another product): an HTTP server that
// answers only the calls the graph server makes, from a data file of accounts and memberships.
// It checks no signature and no bearer token.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * POST /iam/oauth2/v2.0/token: the JWT-bearer grant; the access token is an unsigned JWT whose
 * claims "client_id" and "scope" are the assertion's "iss" and "scope".
 * GET /iam/idm/v0.1/accounts/: the accounts of the data file.
 * GET /api/v1.6/authorization/memberships/?account=ID: that account's memberships.
 * The data file is JSON: {"accounts": [{"id", "name", "sox_enabled"}], "memberships": {ID: [{"resource-id",
 * "permission_list", "user_firstname", "user_lastname", "user": {"username", "email"}}]}}.
 */
public class IdentityServer {
    static final ObjectMapper JSON = new ObjectMapper();

    public final Map<String, Object> data;
    final HttpServer server;

    @SuppressWarnings("unchecked")
    public IdentityServer(int port, File dataFile) throws IOException {
        data = JSON.readValue(dataFile, Map.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/iam/oauth2/v2.0/token", this::token);
        server.createContext("/iam/idm/v0.1/accounts/", x -> answer(x, data.get("accounts")));
        server.createContext("/api/v1.6/authorization/memberships/", x -> answer(x,
            ((Map<String, Object>) data.get("memberships")).getOrDefault(query(x).get("account"), new ArrayList<>())));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    void token(HttpExchange x) throws IOException {
        Map<String, String> form = form(IOUtils.toString(x.getRequestBody(), StandardCharsets.UTF_8));
        Map<String, Object> assertion = JSON.readValue(
            Base64.getUrlDecoder().decode(form.getOrDefault("assertion", "..").split("\\.")[1]), Map.class);
        Map<String, Object> claims = new HashMap<>();
        claims.put("client_id", assertion.get("iss"));
        claims.put("scope", assertion.get("scope"));
        Map<String, Object> reply = new HashMap<>();
        reply.put("access_token", jwt(claims));
        reply.put("token_type", "Bearer");
        reply.put("expires_in", 3600);
        send(x, JSON.writeValueAsBytes(reply));
    }

    /** An unsigned JWT carrying the claims. */
    public static String jwt(Map<String, Object> claims) throws IOException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(JSON.writeValueAsBytes(claims)) + ".";
    }

    static void answer(HttpExchange x, Object results) throws IOException {
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", 200);
        reply.put("results", results);
        send(x, JSON.writeValueAsBytes(reply));
    }

    static void send(HttpExchange x, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(HttpExchange x) {
        return form(x.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> m = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
