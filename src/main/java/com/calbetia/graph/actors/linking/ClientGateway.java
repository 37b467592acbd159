/*
 * Keeps one connection to the linking service over a messaging client and runs LinkRPC calls
 * through it. Connecting closes any earlier connection, refreshes the OAuth client, opens the
 * client and transport, builds the linking client, and re-runs every recorded Sync. Connection
 * happens at start unless disabled, and again on START, RECONNECT or RESTART. A failed call's
 * future sends a Pair back to this actor, which reconnects and retries once. A disabled gateway
 * ignores every LinkRPC.
 */
package com.calbetia.graph.actors.linking;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.dispatch.OnFailure;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Pair;

import com.calbetia.frugal.linking.frontend.FLinkingService;
import com.calbetia.frugal.middleware.ServiceMiddleware;
import com.calbetia.frugal.provider.FServiceProvider;
import com.calbetia.frugal.transport.FTransport;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.OauthClient;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.link.LinkRPC;
import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.Options;
import com.calbetia.messaging_sdk.ThriftProtocol;

import java.util.HashMap;
import java.util.Map;

import scala.Option;
import scala.concurrent.Future;

public class ClientGateway extends UntypedActor {
    private static final String CLIENT_ID = "w-graph-client";
    /**
     * Static and shared by every instance. The URL is read from configuration when the class
     * loads, and the static block then switches the options to the compact protocol.
     */
    public static Options options = new Options(CLIENT_ID, new String[]{GlobalConfiguration.get("MSG_URL")});
    static {
        ClientGateway.options.setThriftProtocol(ThriftProtocol.COMPACT);
    }
    private Client messagingClient;
    protected FLinkingService.Client linkingClient;
    private FTransport transport;
    private boolean disabled;
    /**
     * Keyed by requesting actor, so a newer Sync from the same sender replaces the older one.
     * Every entry is re-run on each connect.
     */
    private Map<ActorRef, LinkRPC.Sync> syncs;
    private LoggingAdapter logger;
    private OauthClient oaClient;

    public ClientGateway(boolean disabled) {
        this.disabled = disabled;
        this.syncs = new HashMap<>();
        this.logger = Logging.getLogger(getContext().system(), this);
        // Called in the constructor so oaClient is non-null before any message; handleLinkRPC and
        // sync dereference it.
        setAuth();
    }

    @Override
    public void preStart() throws Exception {
        if (!disabled) {
            self().tell(MessageEnum.RECONNECT, self());
        }
    }

    private void setAuth() {
        if (oaClient == null) {
            this.oaClient = new OauthClient("linking|r", "linking|w");
        }
        // A token string of "UNAUTHORIZED" triggers one rebuild with the same scopes. The new
        // token is not checked again.
        if (oaClient.accessTokenString().equals("UNAUTHORIZED")) {
            // renew token
            logger.error("Oauth token string failure, attempting to regenerate");
            this.oaClient = new OauthClient("linking|r", "linking|w");
        }
    }

    protected void connect() {
        // Closing first keeps a reconnect from leaving the previous client and transport open.
        close();
        setAuth();
        try {
            logger.info("Attempting to open connection to linking-api");
            this.messagingClient = new Client(options);
            this.messagingClient.open();

            String ServiceLinkingApi = "linking-api";
            FServiceProvider serviceProvider = this.messagingClient.provideClient(ServiceLinkingApi);
            this.transport = serviceProvider.getTransport();
            this.transport.open();

            this.linkingClient = new FLinkingService.Client(
                this.transport,
                serviceProvider.getProtocolFactory(),
                new ServiceMiddleware[0]
            );

            sync();
        } catch (Exception e) {
            this.logger.error(String.format("connect(): %s", e.getMessage()));
        }
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) throws Exception {
        close();
        // The queued START is processed by the new instance after the restart. super.postRestart
        // calls preStart, which also queues RECONNECT when the gateway is enabled.
        self().tell(Messages.Cmd.START, self());
    }

    @Override
    public void postRestart(Throwable reason) throws Exception {
        close();
        super.postRestart(reason);
    }

    @Override
    public void postStop() {
        close();
    }

    private void close() {
        if (this.messagingClient != null) {
            try {
                // The transport is closed before the client it was obtained from.
                this.transport.close();
                this.messagingClient.close();
            } catch (Exception e) {
                this.logger.error(String.format("close(): %s", e.getMessage()));
            }
        }
    }

    public void onReceive(Object message) throws Exception {
        if (message instanceof LinkRPC) {
            handleLinkRPC((LinkRPC) message);
        } else if (message == Messages.Cmd.START || message == MessageEnum.RECONNECT) {
            connect();
        } else if (message instanceof Pair) {
            // Any Pair is taken to be the failure and call that this actor's own failure callbacks
            // send to itself.
            Pair<Throwable, LinkRPC> failed = (Pair<Throwable, LinkRPC>) message;
            handleFailure(failed.first(), failed.second());
        } else if (message == Messages.Cmd.STOP) {
            close();
        } else if (message == Messages.Cmd.RESTART) {
            close();
            // Clearing oaClient makes setAuth inside connect build a fresh OAuth client.
            this.oaClient = null;
            connect();
        } else {
            unhandled(message);
        }
    }

    private void sync() {
        this.syncs.values().forEach(s -> {
            s.execute(this.linkingClient, context(), this.oaClient.accessTokenString());
        });
    }

    protected void handleLinkRPC(final LinkRPC linkRPC) throws Exception {
        if (! this.disabled) {
            logger.info(String.format("handleLinkRPC(): %s", linkRPC.toString()));

            if (linkRPC instanceof LinkRPC.Sync) {
                // sender() is read here, while this message is being processed, because it is not
                // reliable inside later callbacks.
                ActorRef requester = sender();
                syncs.put(requester, (LinkRPC.Sync) linkRPC);
            }

            Future f = linkRPC.execute(this.linkingClient, context(), this.oaClient.accessTokenString());
            // On the first failure, reconnect and retry once; only a second failure is reported
            // through linkRPC.onFailure. The retry runs in this actor, which owns the connection.
            f.onFailure(new OnFailure() {
                public void onFailure(Throwable failure) {
                    // The callback runs on a dispatcher thread, so it only messages the actor; the
                    // reconnect and retry then run in onReceive.
                    self().tell(new Pair<>(failure, linkRPC), self());
                }
            }, getContext().dispatcher());
        }
    }

    protected void handleFailure(Throwable failure, LinkRPC linkRPC) {
        // Each retried failure reconnects, and the reconnect also re-runs every recorded Sync
        // before the one retry.
        connect();
        logger.info("Retrying {} from {}: {}",
            linkRPC.toString(), failure.getClass().getSimpleName(), failure.getMessage());

        Future f = linkRPC.execute(
            this.linkingClient, context(), this.oaClient.accessTokenString()
        );

        f.onFailure(new OnFailure() {
            public void onFailure(Throwable failure) {
                logger.error(String.format("handleFailure(): %s had failure: %s: %s",
                    linkRPC.toString(), failure.getClass().getSimpleName(), failure.getMessage()));
                // Second failure: the call reports it with this gateway as the reference, and
                // nothing retries it again.
                linkRPC.onFailure(failure, self());
                unhandled(failure.getMessage());
            }
        }, getContext().dispatcher());

    }

}
