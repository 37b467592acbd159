// Stand-in for the frugal runtime's request context (outside code that no registry serves).
package com.calbetia.frugal.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The request headers of one call. The correlation id travels as the header "_cid"; null names
 * and values are ignored.
 */
public class FContext {
    public static final String CID = "_cid";

    private final Map<String, String> requestHeaders = new HashMap<>();

    public FContext() {
        this(null);
    }

    public FContext(String correlationId) {
        requestHeaders.put(CID, correlationId != null ? correlationId : UUID.randomUUID().toString().replace("-", ""));
    }

    public String getCorrelationId() {
        return requestHeaders.get(CID);
    }

    public FContext addRequestHeader(String name, String value) {
        if (name != null && value != null) {
            requestHeaders.put(name, value);
        }
        return this;
    }

    public FContext addRequestHeaders(Map<String, String> headers) {
        headers.forEach(this::addRequestHeader);
        return this;
    }

    public String getRequestHeader(String name) {
        return requestHeaders.get(name);
    }

    public Map<String, String> getRequestHeaders() {
        return new HashMap<>(requestHeaders);
    }
}
