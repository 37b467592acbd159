/*
 * Wraps any message object so it can be sent as a broadcast.
 */
package com.calbetia.graph.messages;

public class Broadcast
{
    public Broadcast(Object message)
    {
        this.message = message;
    }

    public Object message;
}
