// Stand-in for the frugal runtime's processor base (outside code that no registry serves).
package com.calbetia.frugal.processor;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * Dispatches on the method name to the handler method of that name, which takes the context and
 * then the fields of the service's generated {@code <method>_args}. The reply is the service's
 * {@code <method>_result}: the return value in field 0, a declared exception in field 1. An
 * unknown method or any other failure is a TApplicationException reply.
 */
public class FBaseProcessor implements FProcessor {
    private final Object handler;
    private final Class<?> iface;
    private final Class<?> service;

    /**
     * @param iface the frugal Iface whose methods are served
     * @param service the plain Thrift service whose nested args and result classes carry the payloads
     */
    public FBaseProcessor(Object handler, Class<?> iface, Class<?> service) {
        this.handler = handler;
        this.iface = iface;
        this.service = service;
    }

    @Override
    public void process(FProtocol in, FProtocol out) throws TException {
        FContext context = in.readRequestHeader();
        TMessage message = in.readMessageBegin();
        Method method = Arrays.stream(iface.getMethods()).filter(m -> m.getName().equals(message.name)).findFirst().orElse(null);
        TBase result;
        try {
            if (method == null) {
                TProtocolUtil.skip(in, TType.STRUCT);
                throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown function " + message.name);
            }
            TBase args = newPayload(message.name + "_args");
            args.read(in);
            in.readMessageEnd();
            result = newPayload(message.name + "_result");
            invoke(method, context, args, result);
        } catch (TApplicationException e) {
            replyBegin(out, context, message, TMessageType.EXCEPTION);
            e.write(out);
            replyEnd(out);
            return;
        }
        replyBegin(out, context, message, TMessageType.REPLY);
        result.write(out);
        replyEnd(out);
    }

    @SuppressWarnings("unchecked")
    private void invoke(Method method, FContext context, TBase args, TBase result) throws TApplicationException {
        List<Object> params = new ArrayList<>();
        params.add(context);
        for (short id = 1; args.fieldForId(id) != null; id++) {
            params.add(args.getFieldValue(args.fieldForId(id)));
        }
        try {
            Object value = method.invoke(handler, params.toArray());
            if (result.fieldForId(0) != null) {
                result.setFieldValue(result.fieldForId(0), value);
            }
        } catch (InvocationTargetException e) {
            TFieldIdEnum declared = result.fieldForId(1);
            if (declared == null || !((StructMetaData) FieldMetaData.getStructMetaDataMap(result.getClass()).get(declared)
                    .valueMetaData).structClass.isInstance(e.getCause())) {
                throw new TApplicationException(TApplicationException.INTERNAL_ERROR, method.getName() + ": " + e.getCause());
            }
            result.setFieldValue(declared, e.getCause());
        } catch (Exception e) {
            throw new TApplicationException(TApplicationException.INTERNAL_ERROR, method.getName() + ": " + e);
        }
    }

    private TBase newPayload(String name) throws TApplicationException {
        try {
            return (TBase) Class.forName(service.getName() + "$" + name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "No payload " + name);
        }
    }

    private static void replyBegin(FProtocol out, FContext context, TMessage message, byte type) throws TException {
        out.writeResponseHeader(context);
        out.writeMessageBegin(new TMessage(message.name, type, message.seqid));
    }

    private static void replyEnd(FProtocol out) throws TException {
        out.writeMessageEnd();
        out.getTransport().flush();
    }
}
