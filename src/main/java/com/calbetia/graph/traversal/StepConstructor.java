package com.calbetia.graph.traversal;

import java.util.Iterator;

// A Step constructs an Iterator over Paths, i.e. a Generator<Path>
public interface StepConstructor {

    /**
     * Each call yields the paths that continue the given path.
     */
    Iterator<Path> apply(Path path);
}
