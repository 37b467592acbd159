/*
 * Holds the table names, the two sentinel dates stored in validuntil, and the DDL that init runs
 * to create the three tables and their secondary indexes. It also has helpers that turn driver
 * result sets into row streams.
 */
package com.calbetia.graph.cassandra;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Class for the schema for a change log based graph object
 */
public class Schema {
    static final String keyValueTable = "keyValue";
    static final String dataChangeTable = "changes";
    static final String changeSetTable = "changeSets";

    static final Date endOfTime = new Date(103072857660000L); // far-future date marking changes that are still valid
    static final Date startofTime = new Date(-12219292700000L); // shortly after the UUID epoch, 15 Oct 1582

    /**
     * Clamps a date into the range the schema stores: any date later than endOfTime becomes
     * endOfTime, and any date earlier than startofTime becomes startofTime.
     */
    static Date boundDates(Date d) {
        if (d.after(endOfTime)) return endOfTime;
        if (d.before(startofTime)) return startofTime;
        return d;
    }

    static final List<String> cmds = new ArrayList<>();

    static {
        cmds.add("CREATE TABLE IF NOT EXISTS keyValue (" +
                " account text, " +
                "key text, " +
                " user text, " +
                "value text, " +
                " PRIMARY KEY (account, key, user));");

        // account is the partition key and time a timeuuid clustering column, so one account's
        // changes are stored in time order and can be sliced by time ranges.
        cmds.add("CREATE TABLE IF NOT EXISTS changes (" +
                " account text, " +
                "time timeuuid, " +
                "correlation text, " +
                "changetype int, " +
                "vertex text, " +
                "element text, " +
                "targetvertex text, " +
                "validuntil timestamp, " +
                "value blob, " +
                "PRIMARY KEY (account, time));");

        cmds.add("CREATE TABLE IF NOT EXISTS changeSets ( " +
                "account text, " +
                "inserttime timeuuid, " +
                "correlation text, " +
                "membership text, " +
                "requesttime timestamp, " +
                " baseversion text, " +
                " PRIMARY KEY (account, inserttime));");

        // secondary indices
        cmds.add("CREATE INDEX IF NOT EXISTS vertex ON changes (vertex);");
        cmds.add("CREATE INDEX IF NOT EXISTS targetvertex ON changes (targetvertex);");
        cmds.add("CREATE INDEX IF NOT EXISTS element ON changes (element);");
        cmds.add("CREATE INDEX IF NOT EXISTS validuntil ON changes (validuntil);");
        cmds.add("CREATE INDEX IF NOT EXISTS changetype ON changes (changetype);");
        cmds.add("CREATE INDEX IF NOT EXISTS correlation ON changeSets (correlation);");
        // Index names share one namespace per keyspace, so this correlation index needs a name
        // distinct from the one on changeSets.
        cmds.add("CREATE INDEX IF NOT EXISTS correlationDC ON changes (correlation);");



    }

    /**
     * Runs the commands in list order, so the tables exist before the indexes that refer to them.
     * IF NOT EXISTS lets it run again on a keyspace that is already set up.
     */
    static void init(Session session) {
        for (String cmd : cmds) session.execute(cmd);
    }

    /**
     * The stream walks the result set's own iterator, so it can be consumed only once.
     */
    static Stream<Row> streamOf(ResultSet r) {
        Iterable<Row> vIter = r;
        return StreamSupport.stream(vIter.spliterator(), false);
    }

    static Stream<Row> resultStream(Session s, PreparedStatement p, Object... bindings) {
        return streamOf(s.execute(p.bind(bindings)));
    }
}
