package com.calbetia.graph;

import com.calbetia.graph.messages.ChangeSet;

/**
 * Generic Graph Storage Interface
 *
 *   - The base graph exists at any version (database specific). No need to separate
 *   that interface here. The base only needs to support Titan interface to fetch current version.
 *
 */
public interface GraphStorage {
    /**
     * Fetch Current Version
     * Fetch the latest version of the graph storage (from the storage source). Likely
     * this will default to "0" (no version, not included)
     * @return version string e.g. "314.0"
     */
    String version();

    /**
     * Commit Changes
     * Apply the changes to the database and do not return in failure. Also the changes object should be recorded (or streamed) as
     * a generic change event to make version propagate to downstream consumers.
     *
     * The version stored in storage must fetch later with version() method.
     *
     * Transaction management must be obeyed. The graph changes are either done completely or not at all. Best to use transactions
     *
     * @param changes - Changes to store in database
     * @return new version (same as changes version)
     * @throws Exception - The commit was unable to be completed, or some failure occurred
     */
    String commit(ChangeSet changes) throws Exception;

    /**
     * Mark a graph transaction as permanent
     * @param changes - set of all changes
     */
    default void finalize(ChangeSet changes) throws Exception { }

    /**
     * Revert fully or partially account.
     * If this could not possibly be implemented by underlying system throw exception.
     * @param changes - transaction to revert
     */
    default void revert(ChangeSet changes) { }

    /**
     * Panic and clear the database / completely truncate and reset
     * Delete all data, shutdown the graph and restart immediately. Usually
     * for testing purposes, but can also be a solution for systemic recovery. 
     */
    void clear() throws Exception;

    /**
     * Shutdown the database connection.
     */
    default void close() { }
}
