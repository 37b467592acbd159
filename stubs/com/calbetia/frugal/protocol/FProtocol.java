// Stand-in for the frugal runtime's protocol (outside code that no registry serves).
package com.calbetia.frugal.protocol;

import com.calbetia.frugal.internal.Headers;

import java.util.Collections;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;

/**
 * A Thrift protocol that delegates every call to the wrapped one, plus the frugal header blocks,
 * which it reads and writes through the transport itself.
 */
public class FProtocol extends TProtocolDecorator {

    public FProtocol(TProtocol protocol) {
        super(protocol);
    }

    /** Writes every request header of the context, its correlation id among them. */
    public void writeRequestHeader(FContext context) throws TException {
        byte[] block = Headers.encode(context.getRequestHeaders());
        getTransport().write(block, 0, block.length);
    }

    public FContext readRequestHeader() throws TException {
        Map<String, String> headers = Headers.read(getTransport());
        return new FContext(headers.get(FContext.CID)).addRequestHeaders(headers);
    }

    /** Writes only the correlation id, so that the reply's header block stays small. */
    public void writeResponseHeader(FContext context) throws TException {
        byte[] block = Headers.encode(Collections.singletonMap(FContext.CID, context.getCorrelationId()));
        getTransport().write(block, 0, block.length);
    }

    public void readResponseHeader(FContext context) throws TException {
        Headers.read(getTransport());
    }
}
