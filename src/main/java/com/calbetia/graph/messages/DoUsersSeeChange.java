/*
 * Message pairing a ChangeSet with a list of user strings to check against it.
 */
package com.calbetia.graph.messages;

import java.util.List;

public class DoUsersSeeChange
{
    public DoUsersSeeChange(ChangeSet cs, List<String> users)
    {
        this.cs = cs;
        this.users = users;
    }

    public final ChangeSet cs;
    public final List<String> users; 
}
