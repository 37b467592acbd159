/*
 * Immutable record pairing a single DataChange with a membership string, a correlation ID, a base
 * version and a long timestamp.
 */
package com.calbetia.graph.messages;

public class ChangeEvent
{
    public ChangeEvent(String membership, String correlationId, String baseVersion, long time,
        DataChange change)
    {
        this.membership = membership;
        this.correlationId = correlationId;
        this.baseVersion = baseVersion;
        this.time = time;
        this.change = change;
    }
    
    public final String membership;
    public final String correlationId;
    public final String baseVersion;
    public final long time;
    public final DataChange change;
}
