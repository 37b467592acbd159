/*
 * Holds an account's name, its parameter map and a function that turns the two into an
 * AccountContext, so a context can be built later on demand.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.AccountContext;

import java.util.Map;
import java.util.function.BiFunction;

public class AccountConfiguration
{
    public final String name;

    private final BiFunction<String, Map, AccountContext> contextBuilder;
    private final Map<String, Object> params;

    public AccountConfiguration(BiFunction<String, Map, AccountContext> contextBuilder, String name,
        Map<String, Object> params)
    {
        this.contextBuilder = contextBuilder;
        this.name = name;
        this.params = params;
    }

    public AccountContext buildContext()
    {
        // Calls the builder again on every invocation with the stored name and params; nothing is
        // cached here.
        return contextBuilder.apply(name, params);
    }
}
