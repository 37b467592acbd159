/*
 * Immutable registry mapping each account ID to a map of named actor references; with and without
 * return new instances and leave this one untouched, so one instance can be shared between actors.
 */
package com.calbetia.graph.messages;

import akka.actor.ActorRef;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ActiveAccounts
{
    public ActiveAccounts()
    {
        this.accounts = ImmutableMap.of();
    }

    public ActiveAccounts(ImmutableMap<String, ImmutableMap<String, ActorRef>> accounts)
    {
        this.accounts = accounts;
    }

    /**
     * accountID must not already be present, since ImmutableMap.Builder.build rejects duplicate
     * keys; to replace an entry call without first. paths is copied and must hold no nulls.
     */
    public ActiveAccounts with(String accountID, Map<String, ActorRef> paths)
    {
        ImmutableMap.Builder<String, ImmutableMap<String, ActorRef>> builder =
            ImmutableMap.builder();
        builder.putAll(accounts);
        builder.put(accountID, ImmutableMap.copyOf(paths));

        return new ActiveAccounts(builder.build());
    }

    public ActiveAccounts without(String accountID)
    {
        ImmutableMap.Builder<String, ImmutableMap<String, ActorRef>> builder =
            ImmutableMap.builder();

        // Copies every other entry in its original order; an absent ID yields an equal copy.
        accounts.forEach((k, v) -> {
            if (!k.equals(accountID))
                builder.put(k, v);
        });

        return new ActiveAccounts(builder.build());
    }
    
    public final ImmutableMap<String, ImmutableMap<String, ActorRef>> accounts;
}
