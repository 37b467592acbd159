/*
 * Defines the immutable messages the messaging actors exchange, plus helpers that build NATS topic
 * names. SubscriptionChange requests drive a Router's subscription map. NATS Message objects
 * travel between the router, subscribing actors and the Publisher. PublishWithEncoding turns a
 * Thrift payload into such a Message by writing a Frugal request through a MessageTransport. Types
 * that carry Options can have them filled in later through withDefaultOptions, and encode depends
 * on that having happened.
 */
package com.calbetia.graph.actors.messaging;

import com.calbetia.frugal.processor.FProcessorFactory;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.messaging_sdk.Options;

import io.nats.client.Message;

import java.util.function.Supplier;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;

public class Messages {

    public enum Cmd { START, STOP, POLL, PAUSE, RESTART }

    public enum Change { ADD, REMOVE }

    /**
     * A request to add or remove a subscription for a subject pattern. The Router keys it by the
     * sending actor together with the pattern, so the same pattern from two actors gives two
     * separate subscriptions.
     */
    public static class SubscriptionChange {
        final String pattern;
        final Change action;

        SubscriptionChange(String pattern, Change action) {
            this.pattern = pattern;
            this.action = action;
        }
    }

    public static class CreateRPCService {
        final String serviceName;
        final FProcessorFactory processorFactory;
        final Options options;

        /**
         * Only reachable inside the package. Outside callers get null options from the
         * two-argument constructor and can set them only through withDefaultOptions.
         */
        CreateRPCService(String serviceName, FProcessorFactory processorFactory, Options opts) {
            this.serviceName = serviceName;
            this.processorFactory = processorFactory;
            this.options = opts;
        }

        public CreateRPCService(String serviceName, FProcessorFactory processorFactory) {
            this(serviceName, processorFactory, null);
        }

        /**
         * Fills in options only when none are set. An instance that already has options is
         * returned unchanged; otherwise a new copy with newOpts is returned and this one is left
         * as it is.
         */
        public CreateRPCService withDefaultOptions(Options newOpts) {
            if (options != null) {
                return this;
            } else {
                return new CreateRPCService(serviceName, processorFactory, newOpts);
            }
        }
    }

    public static class SubscribeWithDecoding {
        final String subject;
        final Supplier<TBase> ttype;
        final Options options;

        public SubscribeWithDecoding(String subject, Supplier<TBase> ttype, Options options) {
            this.subject = subject;
            this.ttype = ttype;
            this.options = options;
        }

        public SubscribeWithDecoding(String subject, Supplier<TBase> ttype) {
            this(subject, ttype, null);
        }
    }

    public static class SubscriptionMessage {
        public final String topic;
        public final Message message;
        public SubscriptionMessage(String topic, Message message) {
            this.topic = topic;
            this.message = message;
        }
    }

    public static class DecodedSubscriptionMessage {
        public final String subject;
        public final FContext fContext;
        public final TBase payload;
        public DecodedSubscriptionMessage(String subject, FContext fContext, TBase payload) {
            this.subject = subject;
            this.fContext = fContext;
            this.payload = payload;
        }
    }

    public static class PublishWithEncoding {
        final String service;
        final String scopes;
        final String op;
        final String correlationID;
        final TBase payload;
        final Options options;

        public PublishWithEncoding(String service, String scopes, String op, String correlationID, TBase payload, Options opts) {
            this.service = service;
            this.scopes = scopes;
            this.op = op;
            this.correlationID = correlationID;
            this.payload = payload;
            this.options = opts;
        }

        public PublishWithEncoding(String service, String scopes, String op, String correlationID, TBase payload) {
            this(service, scopes, op, correlationID, payload, null);
        }

        /**
         * Builds the topic from scopes, service and op. For example, scopes "acct", service
         * "graph" and op "update" give "frugal.acct.graph.update".
         */
        public String topic() {
            return subscriptionTopic(scopes, service, op);
        }

        /**
         * Requires options to be set, because the protocol factory comes from them; on an instance
         * built without options this throws NullPointerException, so withDefaultOptions must run
         * first. The Frugal request header carrying the correlation ID is written before the
         * Thrift message begin, and the payload and message end follow in that order.
         */
        public Message encode() throws Exception {
            FProtocolFactory protocolFactory = new FProtocolFactory(options.newThriftProtocolFactory());
            MessageTransport output = new MessageTransport();
            FProtocol protocol = protocolFactory.getProtocol(output);
            protocol.writeRequestHeader(new FContext(correlationID));
            // The op name becomes the Thrift message name, with type CALL and sequence id 0.
            protocol.writeMessageBegin(new TMessage(op, TMessageType.CALL, 0));
            payload.write(protocol);
            protocol.writeMessageEnd();
            // Wraps the bytes written to the transport in a NATS message addressed to topic().
            return output.getMessage(topic(), null);
        }

        public PublishWithEncoding withDefaultOptions(Options newOpts) {
            if (options != null) {
                return this;
            } else {
                return new PublishWithEncoding(service, scopes, op, correlationID, payload, newOpts);
            }
        }
    }

    /**
     * The scopes string is inserted directly after the "frugal." prefix with no separator added,
     * so it may itself hold several dot-separated tokens.
     */
    public static String subscriptionTopic(String scopes, String service, String method) {
        return String.format("%s%s.%s.%s", "frugal.", scopes, service, method);
    }

    /**
     * add is unboxed, so a null Boolean throws NullPointerException; true yields ADD and false
     * yields REMOVE.
     */
    public static SubscriptionChange subscribe(String pattern, Boolean add) {
        return new SubscriptionChange(pattern, add ? Change.ADD : Change.REMOVE);
    }

}
