/*
 * Writes change sets to a Cassandra-backed change log for one account, finalizing some, then reads
 * the graph back now and at an earlier time, lists a vertex's property changes, reverts an
 * unfinalized change set and clears the log. Each commit takes the log's current version, so the
 * change sets chain in order. A second test sets SSL options in the global configuration and
 * expects configuration and cluster building to refuse with IllegalStateException when the trust
 * store cannot be used.
 */
package com.calbetia.graph.cassandra;

import static org.junit.Assert.*;

import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.GraphStorage;
import com.calbetia.graph.Graphs;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** The change log in Cassandra: written, finalized, reverted, and read back at a time. */
public class ChangeLogTest {
    /**
     * The current time in the account name gives each test instance its own log.
     */
    final ChangeLogAccountContext account = new ChangeLogAccountContext("log" + System.currentTimeMillis(), new HashMap<>());
    final GraphStorage log = account.storage();

    ChangeSet commit(String cid, DataChange change, boolean finalize) throws Exception {
        return commit(cid, change, finalize, "m-ada");
    }

    ChangeSet commit(String cid, DataChange change, boolean finalize, String membership) throws Exception {
        // log.version() is read at each commit, so each change set builds on the one before it.
        ChangeSet cs = new ChangeSet(List.of(change), System.currentTimeMillis(), cid, membership, account.name, null, log.version());
        log.commit(cs);
        if (finalize) {
            log.finalize(cs);
        }
        return cs;
    }

    /**
     * A null time reads the current graph; a date reads the graph as it was then.
     */
    Object title(Date at) {
        return account.reader(at).wgraph().vertices().get("d1").properties().get("title");
    }

    @Test
    public void changesReadBackAtATimeAndReverted() throws Exception {
        commit("c1", Graphs.vertex("d1", "Doc", "title", "a"), true);
        // Sleeping 50 ms on both sides makes the "between" date fall strictly between the two
        // commits' millisecond timestamps.
        Thread.sleep(50);
        Date between = new Date();
        Thread.sleep(50);
        commit("c2", DataChange.propertySet("d1", "title", "b"), true, "m-bob");
        assertEquals("b", title(null));
        assertEquals("a", title(between));
        // The reader at that time reports the membership of the last change by then, ada's, not
        // bob's.
        assertEquals("m-ada", ((ChangeLogReader) account.reader(between)).membership);
        assertEquals(List.of("a", "b"), account.reader(null).changesToVertex("d1", false, new Date(0)).stream()
            .filter(e -> e.change.type == DataChange.DataChangeType.PROPERTY_SET).map(e -> e.change.value).sorted()
            .collect(java.util.stream.Collectors.toList()));

        // Left unfinalized, the change is still visible, and revert takes it back to "b".
        ChangeSet third = commit("c3", DataChange.propertySet("d1", "title", "c"), false);
        assertEquals("c", title(null));
        log.revert(third);
        assertEquals("b", title(null));

        log.clear();
        assertTrue(account.reader(null).wgraph().vertices().isEmpty());
    }

    @Test
    public void sslThatCannotBeSetUpRefusesToConnect() throws Exception {
        File store = File.createTempFile("truststore", ".jks");
        GlobalConfiguration.config().put("CASS_USE_SSL", "true");
        try {
            // Two refused settings: a store path that does not exist, and an existing empty file
            // with an empty password.
            for (String[] setting : new String[][] {{"/missing/truststore.jks", "secret"}, {store.getPath(), ""}}) {
                GlobalConfiguration.config().put("CASS_SSL_TRUSTSTORE_LOCATION", setting[0]);
                GlobalConfiguration.config().put("CASS_SSL_TRUSTSTORE_PASSWORD", setting[1]);
                try {
                    GlobalConfiguration.cassandraConfiguration(account.name);
                    fail("configured without SSL: " + setting[0]);
                } catch (IllegalStateException expected) {
                    // refused
                }
            }
            // a store that is not a key store
            GlobalConfiguration.config().put("CASS_SSL_TRUSTSTORE_PASSWORD", "secret");
            try {
                // The empty temp file with a password set is not a valid key store, so building a
                // cluster must refuse too.
                ClusterProvider.cluster("127.0.0.9", "", "");
                fail("built a cluster without SSL");
            } catch (IllegalStateException expected) {
                // refused
            }
        } finally {
            // The global flag is reset in finally so other tests are not left connecting with SSL.
            GlobalConfiguration.config().put("CASS_USE_SSL", "false");
        }
    }
}
