/*
 * Wraps a Traversal together with its StructuredQuery and produces report data from the
 * traversal's paths. init(graph, uid) has to run before paths, tables or layouts are used. It
 * initialises the traversal, builds headers from the query outputs ordered by layoutOrder, creates
 * a ReportSorter from them and clears the path cache. paths() runs the traversal lazily, keeps the
 * paths that pass every header filter, and caches them until clear() or a re-init. Tables built
 * from those paths are then split by groupingColumns and pivoted through PivotTable when the
 * report is aggregated and not being edited.
 */
package com.calbetia.graph.traversal;

import akka.japi.Pair;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.permissions.Level;
import com.calbetia.graph.thrift.Data;
import com.calbetia.graph.thrift.ElementID;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;

/*
        A report is a thrift description of a traversal, along with the header descriptions for that traversal

        It has a number of interfaces that are used for transferring report data
*/
public class Report {
    public Traversal traversal;
    public ReportSorter sorter;
    public List<Header> headers;
    /**
     * Filtered traversal paths, null until first requested; reset by clear().
     */
    private List<Path> cache;
    public String sourceID;
    private String title;
    private boolean cacheIsSorted;
    public StructuredQuery query;
    /**
     * Graph and user from the last init, kept so setOutputs can rebuild the headers.
     */
    public Pair<Graph, String> initParams;

    public Report(Traversal traversal, String title, List<TraversalOutput> columns) {
        query = traversal.structuredQuery();
        // A null column list keeps the outputs already present in the traversal's query.
        if (columns != null) query.outputs = columns;
        this.traversal = traversal;
        setTitle(title);
    }

    public Report(StructuredQuery sq) throws Exception {
        this.traversal = Traversal.fromStructuredQuery(sq);
        query = sq;
        setTitle("untitled");
    }

    public void setOutputs(List<TraversalOutput> outputs) {
        query.outputs = outputs;
        if (initParams != null) {
            // Re-initialising rebuilds the headers and sorter for the new outputs and drops the
            // cached paths.
            init(initParams.first(), initParams.second());
        }
    }

    public Report init(Graph graph, String uid) {
        traversal.init(graph, uid);
        if (query.outputs.size() == 0) {
            // A query with no outputs gets a default "@id" output through the tree before the
            // headers are built.
            this.tree().addOutputs(true, "@id");
        }
        // One header per output index, then sorted by layoutOrder, so a header's position can
        // differ from its output index.
        headers = IntStream.range(0, query.outputs.size())
                .boxed()
                .map(i -> Header.forOutput(i, query))
                .sorted((h1, h2) -> h1.layoutOrder().compareTo(h2.layoutOrder()))
                .collect(Collectors.toList());
        sorter = new ReportSorter(headers);
        initParams = Pair.apply(graph, uid);
        return clear();
    }

    /**
     * The traversal runs only while the cache is null. With sort true and a sorter present,
     * ReportSorter.apply sorts the cached list in place, so lists returned earlier reflect the new
     * order too.
     */
    public List<Path> paths(boolean sort) {
        if (cache == null) {
            cacheIsSorted = false;
            cache = traversal.stream().filter(this::filter).collect(Collectors.toList());
        }
        if (sort && sorter != null && !cacheIsSorted) {
            cache = sorter.apply(cache);
        }
        return cache;
    }

    private boolean filter(Path p) {
        // A path is kept only if every header accepts it; with no headers, every path passes.
        return headers.stream().allMatch(rc -> rc.filter(p));
    }

    public boolean aggregated() {
        return headers.stream().anyMatch(rc -> rc.aggregation() != AggregationOperation.NONE);
    }

    public Report clear() {
        cache = null;
        cacheIsSorted = false;
        return this;
    }

    public boolean hasPermissionRefinements() {
        return headers.stream().anyMatch(rc -> rc.permissionLevel() != Level.DEFAULT);
    }

    /**
     * DEFAULT headers always take level l. Other headers are replaced by l only when l.atLeast of
     * their level is false, and a CREATE header is left unchanged when l is EDIT.
     */
    public void setColumnPermissions(Level l) {
        headers.forEach(rc -> {
            if (rc.permissionLevel() == Level.DEFAULT) {
                rc.setPermission(l.toThrift());
            } else if (!l.atLeast(rc.permissionLevel()) && !(rc.permissionLevel() == Level.CREATE && l == Level.EDIT)) {
                rc.setPermission(l.toThrift());
            }
        });
    }

    public Tree tree() {
        return new Tree(query);
    }

    /**
     * Returns null for an unknown step or one with no source step. Otherwise the triple runs
     * source -> label -> target for outgoing steps, and for incoming steps the vertex at stepName
     * comes first.
     */
    public Triple edgeTriple(Path path, String stepName) {
        if (!traversal.continuation.steps.containsKey(stepName))
            return null;
        Step step = traversal.continuation.steps.get(stepName);
        if (step.source == null) {
            return null;
        } else {
            String sourceId = GraphFunctions.guid(path.getV(step.source));
            String targetId = GraphFunctions.guid(path.getV(stepName));
            String label = path.getE(stepName).label();
            if (step.outgoing) {
                return new Triple(sourceId, label, targetId);
            } else {
                return new Triple(targetId, label, sourceId);
            }
        }
    }

    // this method takes the headers marked as pivot.group
    // and determines what indexes thoses are
    // if there's no aggregation, or when editing,
    // then columns also become group headers
    public List<Integer> groupingColumns(boolean editing) {
        // Example: pivots [group, col, row] give [0] for an aggregated, non-editing report and
        // [0,1] otherwise.
        boolean useColumns = editing || !aggregated();
        Function<Integer, Boolean> predicate = i -> {
            String s = headers.get(i).pivot();
            return (s.equals("group")) || (useColumns && s.equals("col"));
        };
        return IntStream.range(0, headers.size())
                .filter(predicate::apply)
                .boxed()
                .collect(Collectors.toList());
    }

    // the layout is built with the GroupIterator, via the groupingColumns
    // each of these is then sent here and given a transform for it's results
    // this does the pivot along with setting the rowStacking.

    private Table buildLayout(Table table, boolean editing) {
        // Counts "row" headers across the whole report rather than in the given table.
        table.rowStacks = (int) headers.stream().filter(rc -> rc.pivot().equals("row")).count();
        if (!editing && aggregated()) {
            return new PivotTable(table).get();
        } else {
            return table;
        }
    }

    public Data data() {
        // ids and vals are parallel lists with one entry per distinct element across all paths and
        // headers; the first header that meets an element supplies its value.
        List<ElementID> ids = new ArrayList<>();
        List<Value> vals = new ArrayList<>();
        Set<com.calbetia.graph.graph.ElementID> used = new HashSet<>();
        paths(false).forEach(p -> headers.forEach(rc -> {
            Element e = rc.elementIn(p);
            com.calbetia.graph.graph.ElementID eid = com.calbetia.graph.graph.ElementID.forElement(e);
            if (!used.contains(eid)) {
                used.add(eid);
                ids.add(eid.toThrift());
                vals.add(rc.valueFromElement(e));
            }
        }));
        return new Data(ids, vals);
    }

    public Table table(boolean sort) {
        Table t = Table.fromPaths(headers, paths(sort));
        t.title = getTitle();
        return t;
    }

    // This is  the top level layout when no name
    public Table layoutTable() {
        return buildLayout(table(true), false);
    }

    Table editingTable() {
        List<Header> editingHeaders = tree().queryHeaders(true, false);
        // Uses the tree's query headers instead of the layout-ordered headers, over the same
        // sorted paths.
        return Table.fromPaths(editingHeaders, paths(true));
    }

    /**
     * When editing, the first sheet is the editing table. The remaining sheets are one per group
     * of the sorted table, each passed through buildLayout.
     */
    public StructuredResult layout(boolean editing) {
        List<Integer> groupIndexes = groupingColumns(editing);
        List<Table> sheets = new ArrayList<>();
        Table table = table(true);
        if (editing) {
            sheets.add(editingTable());
        }
        table.groupBy(groupIndexes).forEachRemaining(t -> sheets.add(buildLayout(t, editing)));
        return Table.structuredResult(sheets, getTitle());
    }

    public Table queryOrderTable() {
        // Headers come from tree().queryHeaders(false, true) instead of the layout-ordered list.
        Table table = new Table(tree().queryHeaders(false, true), new ArrayList<>());
        table.title = getTitle();
        table.addPaths(paths(true).stream());
        return table;
    }

    @Deprecated
    public List<Map<String, Object>> list() {
        // Builds one map per unsorted path, keyed by each header's varName.
        List<Header> hids = tree().headersWithIds(false);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Path p: paths(false)) {
            Map<String, Object> map = new HashMap<>();
            hids.forEach(rc -> map.put(rc.varName(), rc.objectFromElement(rc.elementIn(p))));
            l.add(map);
        }
        return l;
    }


    // basically a joined unaggregated table without headers
    public String stringJoin(String columnDelimiter, String rowDelimiter) {
        // Uses the sorted, unpivoted table; no rows give an empty string.
        Table t = table(true);
        List<String> rows = t.rows.stream().map(
                r -> String.join(columnDelimiter,
                        r.stream().map(TypeConversions::elementToString).collect(Collectors.toList())
                )
        ).collect(Collectors.toList());
        return String.join(rowDelimiter, rows);
    }

    public String getQueryString() {
        // Serialises the query back into warg text.
        return WargTranslations.writeWarg(query);
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
