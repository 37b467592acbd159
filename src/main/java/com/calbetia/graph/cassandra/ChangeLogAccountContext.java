/*
 * Backs one named account with Cassandra. A session and the prepared statements are obtained once
 * at construction and shared by every writer and reader this class hands out. Key values are
 * stored and read directly through the same session. reader checks the newest change set to decide
 * whether a requested date can be served as the latest state.
 */
package com.calbetia.graph.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.utils.UUIDs;
import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.GraphReader;
import com.calbetia.graph.GraphStorage;

import java.util.Date;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * ChangeLogAccountContext provides an Account directly backed by a Cassandra Change Log.
 */
public class ChangeLogAccountContext extends AccountContext {
    private Session session;
    private PreparedStatements statements;
    private ChangeLogWriter writer;

    public ChangeLogAccountContext(String name, Map<String, Object> params) {
        super(name, params);
        Configuration graphConfig = GlobalConfiguration.cassandraConfiguration(name);
        // Username and password default to empty strings when absent from the account's Cassandra
        // configuration.
        session = ClusterProvider.getAccountSession(
            graphConfig.getString("storage.hostname"),
            graphConfig.getString("storage.username", ""),
            graphConfig.getString("storage.password", ""));
        statements = ClusterProvider.statements();
        writer = null;
    }

    @Override
    public GraphStorage storage() {
        // Returns a new writer on each call, all sharing this context's session and statements.
        return new ChangeLogWriter(name, session, statements);
    }

    @Override
    public GraphReader reader(Date at) {
        // A null date, or a date at or after the newest change set, is read as endOfTime. Example:
        // if the last change set was inserted at time 1000 and at is 1500, nothing changed after
        // at, so the reader takes the latest-state path instead of a bounded one.
        if (at == null) {
            at = Schema.endOfTime;
        } else {
            ResultSet rs = session.execute(statements.lastChangeSet.bind(name));
            if (!rs.isExhausted()) {
                Long time = UUIDs.unixTimestamp(rs.iterator().next().getUUID("inserttime"));
                if (time <= at.getTime()) at = Schema.endOfTime;
            }
        }
        return new ChangeLogReader(name, at, session, statements);
    }

    @Override
    public void putKey(String key, String userId, String value) throws Exception {
        session.execute(statements.putKey.bind(name, key, userId, value));
    }

    @Override
    public String getKey(String key, String userId) throws Exception {
        ResultSet results = session.execute(statements.getKey.bind(name, key, userId));
        // A missing row yields null rather than an exception.
        if (results.isExhausted()) {
            return null;
        }
        return results.one().getString("value");
    }

    public boolean hasData() {
        // True when at least one change set exists for this account.
        return !session.execute(statements.lastChangeSet.bind(name)).isExhausted();
    }
}
