// Stand-in for the frugal runtime's client base (outside code that no registry serves).
package com.calbetia.frugal.transport;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;
import com.calbetia.frugal.protocol.FProtocolFactory;

import java.util.Arrays;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;

/** One call: the request header, a CALL with the args, and the reply read into the result. */
public class FClient {
    private final FTransport transport;
    private final FProtocolFactory protocolFactory;

    public FClient(FTransport transport, FProtocolFactory protocolFactory) {
        this.transport = transport;
        this.protocolFactory = protocolFactory;
    }

    /** Returns the result's field 0 (null for void); throws its field 1, a declared exception, when set. */
    public Object call(FContext context, String method, TBase args, TBase result) throws TException {
        TMemoryBuffer request = new TMemoryBuffer(1024);
        FProtocol out = protocolFactory.getProtocol(request);
        out.writeRequestHeader(context);
        out.writeMessageBegin(new TMessage(method, TMessageType.CALL, 0));
        args.write(out);
        out.writeMessageEnd();
        FProtocol in = protocolFactory.getProtocol(
            new TMemoryInputTransport(transport.request(Arrays.copyOf(request.getArray(), request.length()))));
        in.readResponseHeader(context);
        if (in.readMessageBegin().type == TMessageType.EXCEPTION) {
            throw TApplicationException.readFrom(in);
        }
        result.read(in);
        in.readMessageEnd();
        TFieldIdEnum error = result.fieldForId(1);
        if (error != null && result.isSet(error)) {
            throw (TException) result.getFieldValue(error);
        }
        return result.fieldForId(0) == null ? null : result.getFieldValue(result.fieldForId(0));
    }
}
