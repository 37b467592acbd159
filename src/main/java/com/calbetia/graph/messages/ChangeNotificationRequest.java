/*
 * Carries an optional filter that decides which DataChanges a subscriber wants; a null filter
 * matches every change.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.ActorSystemContainer;

import java.util.function.Function;

public class ChangeNotificationRequest
{
    public Function<DataChange, Boolean> filter;

    public ChangeNotificationRequest(Function<DataChange, Boolean> filter)
    {
        this.filter = filter;
    }

    public Boolean interestedIn(DataChange d)
    {
        if (filter == null)
            return true;
        return filter.apply(d);
    }

    /**
     * True as soon as any change passes the filter; a change whose check throws is logged and
     * counted as not matching, and the scan goes on. An empty set gives false unless filter is
     * null.
     */
    public Boolean interestedIn(ChangeSet cs)
    {
        if (filter == null)
            return true;
        
        for (DataChange dc : cs.changes)
        {
            try
            {
                if (interestedIn(dc))
                    return true;
            }
            catch (Exception e)
            {
                ActorSystemContainer.logError("InterestedIn check failure", e);
            }
        }

        return false;
    }
}
