/*
 * Collects the chunks of one inbound stream for a single account, membership and inbox, and turns
 * them into a ChangeSet on request. The constructor opens a messaging client and subscribes a
 * callback that fills a chunk array sized by the first valid chunk. That callback runs on the
 * messaging thread and shares totalSegments, dataType and bytes with the actor, so both sides lock
 * on this instance. GetStreamStatus reports which segments are still missing. ThriftApplyChanges
 * reassembles the complete array, deserializes it and passes the result on to the op router, and
 * postStop closes the client.
 */
package com.calbetia.graph.actors;

import com.calbetia.frugal.middleware.ServiceMiddleware;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.AccountContext;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.messages.GetStreamStatus;
import com.calbetia.graph.messages.ListenToStream;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.messages.ThriftApplyChanges;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.thrift.ChangeSet;
import com.calbetia.graph.thrift.Chunk;
import com.calbetia.graph.thrift.GraphStreamSubscriber;
import com.calbetia.graph.thrift.StreamStatus;
import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.ThriftProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamListener extends WActor {
    public final String accountId;
    public final String membershipID;
    public final String inbox;

    /**
     * -1 means no usable chunk has arrived yet; after that it holds the segment count fixed by the
     * first accepted chunk.
     */
    private int totalSegments = -1;
    private String dataType;
    /**
     * Chunks indexed by segment number; the array is null until the first chunk, and null slots
     * mark segments still missing.
     */
    private Chunk[] bytes;
    private final Client client;

    public StreamListener(AccountContext acct, ListenToStream message) throws Exception {
        super(acct);
        this.accountId = message.context.account;
        this.membershipID = message.context.user;
        this.inbox = message.inbox;

        // The client is opened during construction, so a failure here makes creating the actor
        // throw; postStop closes it.
        client = new Client(ActorSystemContainer.messagingOptions());
        client.open();

        GraphStreamSubscriber gss = new GraphStreamSubscriber(client.newPubSubProvider(ThriftProtocol.BINARY),
                new ServiceMiddleware[0]);

        // Subscribes for this account, membership and inbox; chunks then arrive through
        // streamHandler on the client's thread.
        gss.subscribestream(accountId, membershipID, inbox, new streamHandler());
    }

    @Override
    public void postStop() {
        client.close();
        super.postStop();
    }

    /**
     * Synchronized with the stream handler, which fills in the chunks on the messaging thread.
     */
    @Override
    protected synchronized boolean handle(Object message) throws Exception {
        if (message instanceof ThriftApplyChanges) {
            buildChangeset((ThriftApplyChanges) message);
            return true;
        } else if (message instanceof ListenToStream) {
            ListenToStream m = (ListenToStream) message;
            // Only a listen request for this listener's own inbox is confirmed; any other inbox
            // fails with BAD_REQUEST.
            if (m.inbox.equals(inbox)) {
                m.forwarded = false;
                m.completed = true;
                m.requester.tell(m, self());
            } else {
                m.fail(false, ThriftErrorCodes.BAD_REQUEST.ordinal(),
                        "listen request with non-matching inbox", self());
            }

        } else if (message instanceof GetStreamStatus) {
            GetStreamStatus gss = (GetStreamStatus) message;
            List<Integer> missingChunks = checkMissingChunks();
            // This is tested before missing chunks: with totalSegments at -1 the loop in
            // checkMissingChunks runs zero times, and the null array is never read.
            if (totalSegments == -1) {
                gss.status = new StreamStatus(false).setErrorMessage("No streamed data has been received");
            } else if (missingChunks.size() > 0) {
                gss.status = new StreamStatus(false).setMissingChunks(missingChunks);
            } else {
                gss.status = new StreamStatus(true);
            }
            gss.completed = true;
            gss.requester.tell(gss, self());
            return true;
        }
        return false;
    }

    /**
     * Lists the indexes of empty slots; for example, totalSegments 3 with segments 0 and 2
     * received gives [1].
     */
    private List<Integer> checkMissingChunks() {
        List<Integer> missingChunks = new ArrayList<>();
        for (int i = 0; i < totalSegments; i++) {
            if (bytes[i] == null) {
                missingChunks.add(i);
            }
        }
        return missingChunks;
    }

    class streamHandler implements GraphStreamSubscriber.streamHandler {

        @Override
        public void onstream(FContext fContext, Chunk chunk) {
            synchronized (StreamListener.this) {
                // Ignore chunks that belong to another stream
                if (!chunk.streamID.equals(inbox)) {
                    return;
                }

                if (totalSegments == -1) {
                    // This is the first chunk of a new stream
                    if (chunk.totalSegments < 0) {
                        return;
                    }
                    totalSegments = chunk.totalSegments;
                    dataType = chunk.dataType;
                    // Size and data type are fixed by the first accepted chunk; the counts on
                    // later chunks are not consulted.
                    bytes = new Chunk[totalSegments];
                }

                // Out-of-range segments are dropped, and a repeated segment overwrites the earlier
                // copy.
                if (chunk.segment < 0 || chunk.segment >= bytes.length) {
                    return;
                }

                bytes[chunk.segment] = chunk;
            }
        }
    }

    void buildChangeset(ThriftApplyChanges message) {
        // Fails when no chunk has arrived yet (dataType null) or when the data type is anything
        // but ChangeSet.
        if (dataType == null || !dataType.equals("ChangeSet")) {
            //Need to send a fail.
            message.fail(false, ThriftErrorCodes.UNAVAILABLE.ordinal(),
                    "Streamed data is not a ChangeSet", self());
            return;
        }

        List<Integer> missingChunks = checkMissingChunks();
        if (missingChunks.size() > 0) {
            //Not all streamed chunks have arrived; return an error message instead of building the ChangeSet
            message.fail(false, ThriftErrorCodes.UNAVAILABLE.ordinal(),
                    "Not all streamed chunks have arrived", self());
            return;
        }

        try {
            // Array order equals segment order, so chunks are assembled from 0 to n-1. This runs
            // inside the synchronized handle, so no chunk can change during assembly.
            SerializedThriftObject sto = SerializedThriftObject.assemble(Arrays.asList(bytes));
            ChangeSet cs = (ChangeSet) sto.deserialize();
            message.changeSet = cs;
            message.forwarded = false;
            // The request goes on to opRouter carrying the rebuilt ChangeSet, rather than being
            // answered here.
            tellPath("opRouter", message);
            return;
        } catch (Exception e) {
            //Something went wrong in assembly of the chunks. Unable to convert to a ChangeSet object
            message.fail(false, ThriftErrorCodes.UNAVAILABLE.ordinal(),
                    "Unable to assemble streamed chunks into data", self());
            return;
        }
    }
}
