/*
 * Reports the outcome of starting one account: either success with the account's actor or failure
 * with the exception.
 */
package com.calbetia.graph.messages;

import akka.actor.ActorRef;

public class AccountStartupResult
{
    public AccountStartupResult(String name, ActorRef account)
    {
        this.name = name;
        this.account = account;
        this.ok = true;
        this.error = null;
    }

    /**
     * Failure form: ok is false and account is null, so check ok before using account.
     */
    public AccountStartupResult(String name, Exception e)
    {
        this.name = name;
        this.ok = false;
        this.account = null;
        this.error = e;
    }

    public String name;
    public ActorRef account;
    public Boolean ok;
    public Exception error;
}
