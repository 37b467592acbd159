package com.calbetia.graph.messages;

public class ClearResource
{
    public ClearResource(String resourceID)
    {
        this.resourceID = resourceID;
    }

    public String toString()
    {
        return resourceID;
    }

    public final String resourceID;
}
