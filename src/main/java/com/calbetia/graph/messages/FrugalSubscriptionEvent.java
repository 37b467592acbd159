/*
 * Carries subscription scopes, a Frugal request context and any number of Thrift payload objects;
 * the arrays are stored as passed, not copied.
 */
package com.calbetia.graph.messages;

import com.calbetia.frugal.protocol.FContext;

import org.apache.thrift.TBase;

public class FrugalSubscriptionEvent
{
    public FrugalSubscriptionEvent(String[] scopes, FContext context, TBase... payload)
    {
        this.scopes = scopes;
        this.context = context;
        this.payload = payload;
    }
    
    public final String[] scopes;
    public final FContext context;
    public final TBase[] payload;
}
