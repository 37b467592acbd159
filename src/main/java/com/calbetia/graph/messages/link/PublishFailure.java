/*
 * Message carrying the revision whose publish failed together with the failure that ended it.
 */
package com.calbetia.graph.messages.link;

public class PublishFailure {
    public final Long revision;
    public final Throwable failure;

    public PublishFailure(long revision, Throwable failure) {
        this.revision = revision;
        this.failure = failure;
    }
}
