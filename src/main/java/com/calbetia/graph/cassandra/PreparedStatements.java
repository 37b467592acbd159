/*
 * Prepares, once per session, every CQL statement the change-log storage runs against the
 * keyValue, changes and changeSets tables. The statements are kept in package-visible fields that
 * callers bind with positional values. ChangeLogWriter uses them to append change sets and data
 * changes, read the latest change set, and later invalidate, look up or delete rows. Building an
 * instance requires the tables from Schema.init to exist already.
 */
package com.calbetia.graph.cassandra;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;

public class PreparedStatements {
    final PreparedStatement putKey;
    final PreparedStatement getKey;
    final PreparedStatement addDataChange;
    final PreparedStatement addChangeSet;
    final PreparedStatement lastChangeSet;
    final PreparedStatement lastChangeSetBefore;
    final PreparedStatement nextChangeSetAfter;
    final PreparedStatement changeSetByID;
    final PreparedStatement changesInSet;
    final PreparedStatement changesToElement;
    final PreparedStatement changesTouchingVertex;
    final PreparedStatement changesInRange;
    final PreparedStatement vertexChangesInRange;
    final PreparedStatement incomingEdgeChangesInRange;
    final PreparedStatement invalidate;
    final PreparedStatement deleteChangeSet;
    final PreparedStatement deleteChange;
    final PreparedStatement latestChangesBefore;
    final PreparedStatement latestChangesInRange;
    final PreparedStatement lastLatestValidChange;
    final PreparedStatement allChangesBefore;
    final PreparedStatement lastValidChange;

    public PreparedStatements(Session session) {
        String dataChangeTable = Schema.dataChangeTable;
        String changeSetTable = Schema.changeSetTable;

        putKey = session.prepare("INSERT INTO " + Schema.keyValueTable + " (account, key, user, value) VALUES(?, ?, ?, ?);");
        getKey = session.prepare("SELECT value FROM  " + Schema.keyValueTable + " WHERE account = ? AND key = ? AND user = ?;");

        // time comes from the server's now(), so each row gets a fresh timeuuid. The caller binds
        // the other eight values in column order, account first and the blob last.
        addDataChange = session.prepare("INSERT INTO "+dataChangeTable+" (account, time, correlation, changetype, vertex, element, "+
          "targetvertex, validuntil, value) "+
          " VALUES(?, now(), ?, ?, ?, ?, ?, ?, ?);");

        addChangeSet = session.prepare("INSERT INTO "+changeSetTable+" (account, inserttime, correlation, membership, requesttime, baseversion) " +
          " VALUES(?, now(), ?, ?, ?, ?);");

        // Rows come newest first, so the first row is the account's latest change set. An empty
        // result means none has been committed.
        lastChangeSet = session.prepare("SELECT correlation, membership, inserttime, requesttime, baseversion FROM "+changeSetTable+
          " WHERE account = ?"+
          " ORDER BY inserttime DESC;");

        // maxTimeuuid and minTimeuuid turn a bound date into the highest or lowest timeuuid for
        // that millisecond, which lets a plain timestamp bound the timeuuid clustering column.
        lastChangeSetBefore = session.prepare("SELECT correlation, membership, inserttime, requesttime, baseversion FROM "+changeSetTable+
          " WHERE account = ?"+
          " AND inserttime <  maxTimeuuid(?) "+
          " ORDER BY inserttime DESC;");

        nextChangeSetAfter = session.prepare("SELECT correlation, membership, inserttime, requesttime, baseversion FROM "+changeSetTable+
          " WHERE account = ?"+
          " AND inserttime > minTimeuuid(?) "+
          " ORDER BY inserttime DESC;");

        // Looked up through the secondary index on changeSets.correlation, since correlation is
        // not part of the primary key.
        changeSetByID = session.prepare("SELECT membership, inserttime, requesttime, baseversion FROM "+changeSetTable+
          " WHERE account = ? AND correlation = ?;");

        changesInSet = session.prepare("SELECT time FROM "+dataChangeTable +
          " WHERE account = ?"+
          " AND correlation = ?;");

        // Several indexed columns are filtered together here, which Cassandra accepts only with
        // ALLOW FILTERING. Binding validuntil to endOfTime selects changes still in force, because
        // non-delete changes are written with that value.
        changesToElement = session.prepare("SELECT time, correlation FROM "+dataChangeTable +
                " WHERE account = ? " +
                " AND vertex = ?" +
                " AND element = ?"+
                " AND targetvertex = ?" +
                " AND validuntil = ?"+
                " ALLOW FILTERING;");

        changesTouchingVertex = session.prepare("SELECT time, correlation FROM "+dataChangeTable +
          " WHERE account = ? " +
          " AND vertex = ?" +
          " AND validuntil = ? ALLOW FILTERING;");

        changesInRange = session.prepare("SELECT time, changetype, correlation, vertex, element, targetvertex, value, validuntil FROM "+dataChangeTable +
          " WHERE account =  ?"+
          " AND time > minTimeuuid(?) "+
          " AND time < maxTimeuuid(?);");

        vertexChangesInRange = session.prepare("SELECT time, changetype, correlation, vertex, element, targetvertex, value FROM "+dataChangeTable +
                " WHERE account =  ?"+
                " AND vertex = ? "+
                " AND time > minTimeuuid(?) "+
                " AND time < maxTimeuuid(?);");

        incomingEdgeChangesInRange = session.prepare("SELECT time, changetype, correlation, vertex, element, targetvertex, value FROM "+dataChangeTable +
                " WHERE account =  ?"+
                " AND targetvertex = ? "+
                " AND time > minTimeuuid(?) "+
                " AND time < maxTimeuuid(?);");


        // A Cassandra INSERT is an upsert. Binding an existing account and time therefore rewrites
        // only that change's validuntil and leaves its other columns as they were. This is how
        // earlier changes are marked as ending at a given date.
        invalidate = session.prepare("INSERT INTO "+dataChangeTable+" (account, time, validuntil) "+
          " VALUES(?, ?, ?);");

        // Both deletes name the full primary key, so each removes exactly one row.
        deleteChangeSet = session.prepare("DELETE FROM "+changeSetTable+
          " WHERE account = ? AND inserttime = ?;");

        deleteChange = session.prepare("DELETE FROM "+dataChangeTable+
          " WHERE account = ? AND time = ?;");

        latestChangesInRange = session.prepare("SELECT time, changetype, correlation, vertex, element, targetvertex, value, validuntil FROM "+dataChangeTable +
          " WHERE account =  ?"+
          " AND time > minTimeuuid(?) "+
          " AND time < maxTimeuuid(?) "+
          " AND validuntil = ?;");

        // Unlike the range statements, time is compared with a bound timeuuid directly rather than
        // through minTimeuuid. Callers therefore pass a UUID, such as a change set's inserttime.
        latestChangesBefore = session.prepare("SELECT time, changetype, correlation, vertex, element, targetvertex, value, validuntil FROM "+dataChangeTable +
          " WHERE account =  ?"+
          " AND time < ? " +
          " AND validuntil = ?");

        lastLatestValidChange = session.prepare("SELECT value FROM "+dataChangeTable +
          " WHERE account =  ?" +
          " AND time < minTimeuuid(?) AND validuntil = ?"+
          " AND vertex = ? AND changetype = ? AND element = ?"+
          " ALLOW FILTERING;");

        allChangesBefore = session.prepare("SELECT time, changetype, correlation, vertex, element, targetvertex, value, validuntil FROM "+dataChangeTable +
                " WHERE account =  ?"+
                " AND time < minTimeuuid(?)");

        // validuntil > ? keeps changes still in force after the bound date, whereas
        // lastLatestValidChange matches only the exact validuntil value bound.
        lastValidChange = session.prepare("SELECT value FROM "+dataChangeTable +
                " WHERE account =  ?" +
                " AND time < minTimeuuid(?) AND validuntil > ?"+
                " AND vertex = ? AND changetype = ? AND element = ?"+
                " ALLOW FILTERING;");

    }
}
