/*
 * Immutable message pairing a link operation with its target strings; the constructor copies the
 * targets into an ImmutableSet, so duplicates collapse.
 */
package com.calbetia.graph.messages.link;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

public class LinkAction {
    public enum Operation {
        ADDITION,
        REMOVAL,
        SET
    }

    public final Set<String> targets;
    public final Operation operation;

    public LinkAction(Collection<String> t, Operation o) {
        targets = ImmutableSet.copyOf(t);
        operation = o;
    }
}
