/*
 * Owns a messaging pipeline of four children, a router, a publisher, a decoder and an encoder,
 * created on the first message. It then forwards each message type to the matching child, keeping
 * the original sender so replies and decoded notifications reach the requester rather than the
 * gateway. It also starts RPC services, each as a Service child holding its own client connection.
 * Cmd.STOP stops the children and then the gateway itself.
 */
package com.calbetia.graph.actors.messaging;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.server.FStatelessNatsServer;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.actors.linking.ClientGateway;
import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.Options;

import io.nats.client.Connection;
import io.nats.client.Message;

import java.util.Arrays;

public class Gateway extends UntypedActor {

    Options options;
    Connection connection;
    ActorRef router;
    ActorRef publisher;
    ActorRef encoder;
    ActorRef decoder;
    boolean initialized;

    public Gateway(Options options) {
        this.options = options;
        this.connection = null;
    }

    /**
     * The router check makes a second call do nothing; the decoder is given the router to
     * subscribe through, and the encoder is given the publisher to send its output to.
     */
    void init() {
        if (this.router != null) {
            return;
        }
        this.router = getContext().actorOf(
            Props.create(Router.class, options),
            "router"
        );
        this.publisher = getContext().actorOf(
            Props.create(Publisher.class, options),
            "publisher"
        );
        this.decoder = getContext().actorOf(
            Props.create(Decoder.class, this.router, options),
            "decoder"
        );
        this.encoder = getContext().actorOf(
            Props.create(Encoder.class, this.publisher, options)
        );
        this.initialized = true;
    }

    void shutdown() {
        // Poison pills let each child finish messages already queued; stopping self afterwards
        // also stops any Service children, which closes their servers and clients.
        Arrays.asList(this.router, this.publisher, this.decoder, this.encoder).forEach(
            (ar) -> {
                if (ar != null && !ar.isTerminated()) {
                    ar.tell(PoisonPill.getInstance(), self());
                }
            }
        );
        this.initialized = false;
        getContext().stop(self());
    }

    /**
     * Serves one RPC service from its start until Cmd.STOP.
     */
    static class Service extends UntypedActor {
        final FStatelessNatsServer server;
        final Client client;

        Service(FStatelessNatsServer server, Client client) {
            this.server = server;
            this.client = client;
        }

        @Override
        public void preStart() {
            // Serving begins when the child starts, and postStop stops the server before closing
            // the client whose connection it uses.
            server.serve();
        }

        @Override
        public void postStop() throws Exception {
            server.stop();
            client.close();
        }

        @Override
        public void onReceive(Object message) {
            if (message == Messages.Cmd.STOP) {
                getContext().stop(self());
            } else {
                unhandled(message);
            }
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // The first message of any kind triggers init; Cmd.START is consumed by it, while any
        // other first message is then handled normally.
        if (!this.initialized) {
            init();
            if (message == Messages.Cmd.START) {
                return;
            }
        }

        if (message instanceof Messages.CreateRPCService) {
            Options localOptions = ActorSystemContainer.messagingOptions();
            Messages.CreateRPCService rpc = (Messages.CreateRPCService)message;
            // The link directory service uses the linking client's options; every other service
            // uses the system-wide messaging options.
            if (rpc.serviceName.equals("graphJavaLinkDirectory")) {
                 localOptions = ClientGateway.options;
            }

            // Each service opens its own client; connection keeps only the most recent one.
            Client c = new Client(localOptions);
            c.open();
            this.connection = c.getConn();

            // The server takes the new connection, a processor, a protocol factory from the same
            // options and the service name, and runs ten workers.
            FStatelessNatsServer server = new FStatelessNatsServer.Builder(
                this.connection,
                rpc.processorFactory.getProcessor(null),
                new FProtocolFactory(localOptions.newThriftProtocolFactory()),
                rpc.serviceName
            )
                .withWorkerCount(10)
                .build();
            // The service is a child named after it, so that Cmd.STOP sent to it ends the service.
            getContext().actorOf(Props.create(Service.class, server, c), rpc.serviceName);
        } else if (message instanceof Messages.PublishWithEncoding) {
            // Forwarding with sender() keeps the requester as sender; for subscriptions the
            // decoder records that sender as the receiver of decoded messages.
            this.encoder.tell(message, sender());
        } else if (message instanceof Messages.SubscribeWithDecoding) {
            this.decoder.tell(message, sender());
        } else if (message instanceof Messages.SubscriptionChange) {
            this.router.tell(message, sender());
        } else if (message instanceof Message) {
            this.publisher.tell(message, sender());
        } else if (message instanceof Messages.Cmd) {
            switch ((Messages.Cmd) message) {
                case STOP:
                    shutdown();
                    break;
                default:
                    unhandled(message);
                    break;
            }
        } else {
            unhandled(message);
        }
    }
}
