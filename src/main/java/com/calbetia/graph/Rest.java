/*
 * Wraps an HTTP client for JSON calls: the constructor builds either a plain client or one from
 * OauthClient, and one Jackson mapper is shared by all calls. put and get build the request, add
 * any optional X-Calbetia account, user and membership headers, send it, and pass the reply to
 * mapContents. mapContents parses the body as a JSON map and rejects a "status" field above 299.
 * The get overload that takes a header map skips parsing and returns the raw body stream.
 */
package com.calbetia.graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.map.ObjectMapper;

public class Rest {
  private CloseableHttpClient client = null;
  private ObjectMapper mapper = null;

  public Rest(String... authScopes) {
    // With no scopes the client is built without OAuth; passing any scope switches to a client
    // from OauthClient.
    if (authScopes.length == 0)
        client = HttpClientBuilder.create().build();
    else
        client = new OauthClient(authScopes).httpClient();
    mapper = new ObjectMapper();
  }

  public HttpEntity jsonEntity(Object body) throws Exception {
    String json = mapper.writeValueAsString(body);
    return new StringEntity(json, ContentType.APPLICATION_JSON);
  }

  public Map<String, Object> getJsonResponse(HttpResponse r) throws Exception {
    // The body is read into a Map, so the reply must be a single JSON object.
    return mapper.readValue(r.getEntity().getContent(), Map.class);
  }

  public HttpResponse send(HttpUriRequest req) throws Exception {
    return client.execute(req);
  }

  public Map<String, Object> mapContents(HttpResponse r) throws Exception {
    Map<String, Object> response = getJsonResponse(r);
    // The status comes from the JSON body, not the HTTP status line: {"status":404,"reason":"x"}
    // throws "Rest request failed with 404: x", while 200 returns the map; an absent "status"
    // unboxes null and throws NullPointerException.
    Integer rcode = (Integer) response.get("status");
    if (rcode > 299) {
      throw new IOException(String.format("Rest request failed with %d: %s", rcode, response.get("reason")));
    }
    return response;
  }

  /**
   * Each header is added only when its value is non-null, so callers pass null to leave it out.
   */
  private void setHeaders(HttpRequest req, Long account, String membership, String user) {
    if (account != null) {
      req.addHeader(new BasicHeader("X-Calbetia-Account", account.toString()));
    }
    if (user != null) {
      req.addHeader(new BasicHeader("X-Calbetia-User", user));
    }
    if (membership != null) {
      req.addHeader(new BasicHeader("X-Calbetia-Membership", membership));
    }
  }

  public Map<String, Object> put(String url, Object request, Long account,
                                 String membership, String uid) throws Exception {
    HttpPut req = new HttpPut(url);
    setHeaders(req, account, membership, uid);
    req.setEntity(jsonEntity(request));
    return mapContents(send(req));
  }

  public Map<String, Object> get(String url, Long account, String membership,
                                 String uid) throws Exception {
    HttpGet req = new HttpGet(url);
    setHeaders(req, account, membership, uid);

    return mapContents(send(req));
  }

  public InputStream get(String url, Map<String, Object> headers) throws Exception {
    HttpGet req = new HttpGet(url);
    // Each header value is sent as its toString(), and the body stream is returned as is, with no
    // JSON parsing or status check.
    headers.entrySet().forEach(e -> req.addHeader(e.getKey(), e.getValue().toString()));

    return send(req).getEntity().getContent();
  }
}
