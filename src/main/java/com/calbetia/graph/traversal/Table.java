/*
 * Holds a grid of graph elements with one header per column, filled from paths by asking each
 * header for its element in a path, and converts it to the thrift StructuredResult form. groupBy
 * splits the rows into consecutive runs that agree on chosen columns, and slice copies the chosen
 * rows and columns into each run's sub-table. Conversion goes through Layout, which gives each
 * distinct element one index so cells hold indexes into a data list; tables converted with the
 * same Layout share that list. textLayout and toString give a centred, pipe-separated text view.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.thrift.Data;
import com.calbetia.graph.thrift.DataPoint;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.tinkerpop.gremlin.structure.Element;

/*
    Helper class for TableReport. A Table (or Tables) can be built from a collection of paths
    and a collection of headers.
 */

public class Table {

    public List<Header> headers;
    public List<List<Element>> rows;
    public String title;
    /**
     * slice keeps the count of retained columns whose index is below this, so row-selecting
     * headers are taken to be the leading columns.
     */
    public Integer rowStacks; // counts row-selecting headers
    /**
     * Values of the grouping columns set by groupBy; only sent to thrift when non-empty.
     */
    public List<DataPoint> conditions;

    public Table(List<Header> headers, List<List<Element>> rows) {
        this.headers = headers;
        this.rows = rows;
        this.title = "";
        this.rowStacks = 0;
        this.conditions = new ArrayList<>();
    }

    /**
     * distinct() drops rows whose element lists are equal, so paths that differ only outside these
     * headers collapse into one row; order follows the paths.
     */
    static Table fromPaths(List<Header> headers, List<Path> paths) {
        return new Table(headers, paths.stream().map(p -> headers.stream().map(
                rc -> rc.elementIn(p)).collect(Collectors.toList())).distinct().collect(Collectors.toList()));
    }

    /**
     * Gives nRows rows, each with one null cell per header.
     */
    static Table empty(List<Header> headers, int nRows) {
        List<List<Element>> cells = new ArrayList<>();
        for (int i=0; i<nRows; i++) {
            List<Element> r = new ArrayList<>();
            headers.forEach(h -> r.add(null));
            cells.add(r);
        }
        return new Table(headers, cells);
    }

    /**
     * Only adjacent rows are grouped, so rows should already be ordered by the condition columns;
     * e.g. condition values A, A, B give one table of rows 0-1 and one of row 2, but A, B, A give
     * three tables. With no rows it yields one empty table with the data headers.
     */
    public Iterator<Table> groupBy(final List<Integer> conditions) {
        // Data columns are every column not listed in conditions, kept in their original order.
        List<Integer> data = IntStream.range(0, headers.size()).filter(i -> !conditions.contains(i)).boxed().collect(Collectors.toList());
        List<Header> subheaders = data.stream().map(i -> headers.get(i)).collect(Collectors.toList());
        if (rows.size()==0) {
            return new SingleIterator<>(new Table(subheaders, new ArrayList<>()));
        } else {
            return new Iterator<Table>() {
                int startRow=0;
                int atRow=0;

                @Override
                public boolean hasNext() {
                    return startRow < rows.size();
                }

                @Override
                public Table next() {
                    while (atRow < rows.size() && sameValues(startRow, atRow, conditions)) atRow++;
                    Table t = slice(startRow, atRow, data);
                    // Condition values are read from the run's first row, and the title joins
                    // their string forms with " - ".
                    t.conditions = conditions.stream().map(i -> dataPoint(startRow, i)).collect(Collectors.toList());
                    t.title = String.join(" - ", t.conditions.stream().map(dp -> ThriftTypeConversions.stringValue(dp.value)).collect(Collectors.toList()));
                    startRow = atRow;
                    atRow = startRow + 1; // skip one element to get going again
                    return t;
                }
            };
        }
    }

    /**
     * An out-of-range row or column gives a missing value with an empty header instead of
     * throwing.
     */
    public DataPoint dataPoint(int row, int col) {
        if (row < rows.size() && col < headers.size()) {
            Element e = rows.get(row).get(col);
            return new DataPoint(ThriftTypeConversions.valueOfElement(e), headers.get(col), ElementID.forElement(e).toThrift());
        } else {
            return new DataPoint(Value.missing(true), Header.emptyHeader(), ElementID.missing().toThrift());
        }
    }

    public void addPaths(Stream<Path> paths) {
        // Unlike fromPaths, no duplicates are removed, and rows must be a mutable list.
        paths.forEach(p -> rows.add(headers.stream().map(rc -> rc.elementIn(p)).collect(Collectors.toList())));
    }


    /**
     * A fresh Layout means the data section holds only this table's elements.
     */
    public StructuredResult structuredResult() {
        Layout<Element> cellLayout = new Layout<>();
        com.calbetia.graph.thrift.Table t = thriftTable(cellLayout);
        StructuredResult sr = new StructuredResult(data(cellLayout), Collections.singletonList(t), new ArrayList<>(), new StructuredQuery());
        sr.title = title;
        return sr;
    }

    com.calbetia.graph.thrift.Table thriftTable(Layout<Element> cellLayout) {
        // clear resets only cells, not sources, so a Layout shared across tables builds one
        // combined element list that every table's cells index into.
        cellLayout.clear().add(rows);
        // The identity map only widens the list type to the thrift Header type.
        List<com.calbetia.graph.thrift.Header> ths = headers.stream().map(h -> h).collect(Collectors.toList());
        com.calbetia.graph.thrift.Table t = new com.calbetia.graph.thrift.Table(
                title, cellLayout.cells, ths, rowStacks, new HashMap<>()
        );
        if (conditions.size() > 0) t.setConditions(conditions);
        return t;
    }

    protected static Data data(Layout<Element> cellLayout) {
        // ids and values are parallel lists in source-index order, so one cell index picks both.
        List<com.calbetia.graph.thrift.ElementID> ids = cellLayout.sources.stream().map(ThriftTypeConversions::idOfElement).collect(Collectors.toList());
        List<Value> values = cellLayout.sources.stream().map(ThriftTypeConversions::valueOfElement).collect(Collectors.toList());
        return new Data(ids, values);
    }

    /**
     * One Layout across all tables gives them a single shared Data.
     */
    static StructuredResult structuredResult(Collection<Table> tables, String title) {
        Layout<Element> cellLayout = new Layout<>();
        List<com.calbetia.graph.thrift.Table> tabs = tables.stream().map(t -> t.thriftTable(cellLayout)).collect(Collectors.toList());
        StructuredResult sr = new StructuredResult(data(cellLayout), tabs, new ArrayList<>(), new StructuredQuery());
        sr.title = title;
        return sr;
    }

    // Note that _rows_ are given in a _column_ slice
    public Table slice(int startRow, int endRow, int startColumn, int endColumn){
        // A negative end counts from past the last column: with 5 headers, -1 gives 5 (through the
        // last column) and -2 gives 4.
        if (endColumn < 0) {
            endColumn = headers.size()+1+endColumn;
        }
        return slice(startRow, endRow, IntStream.range(startColumn, endColumn).boxed().collect(Collectors.toList()));
    }

    public Table slice(int startRow, int endRow, List<Integer> columns) {
        // Same convention for rows: with 10 rows, -1 gives 10.
        if (endRow < 0) {
            endRow = rows.size()+1+endRow;
        }

        List<Header> nhs = new ArrayList<>();
        for (int i : columns) {
            nhs.add(headers.get(i));
        }
        List<List<Element>> nrs = new ArrayList<>();
        for (int i=startRow; i<endRow; i++) {
            List<Element> r = new ArrayList<>();
            for (int j: columns) {
                r.add(rows.get(i).get(j));
            }
            nrs.add(r);
        }
        Table t = new Table(nhs, nrs);
        t.title = title;
        // E.g. rowStacks 2 and columns [0, 2, 3] give 1, since only column 0 was row-selecting.
        t.rowStacks = (int) columns.stream().filter(i -> i < rowStacks).count();
        return t;
    }

    // map each value in a column to the rows it occurs in (in row order)
    private Map<Element, List<Integer>> valueSet(final Integer column) {
        // Keys compare by the element's equals and hashCode; null cells share the null key, which
        // HashMap allows.
        Map<Element, List<Integer>> values = new HashMap<>();
        for (int i=0; i<rows.size(); i++) {
            Element v = rows.get(i).get(column);
            if (values.containsKey(v)) {
                values.get(v).add(i);
            } else {
                List<Integer> il = new ArrayList<>();
                il.add(i);
                values.put(v, il);
            }
        }
        return values;
    }

    /**
     * Compares converted Values rather than elements, so different elements with equal values
     * count as the same.
     */
    Boolean sameValues(int row1, int row2, List<Integer> columns) {
        for (Integer i : columns) {
            if (!ThriftTypeConversions.valueOfElement(rows.get(row1).get(i)).equals(ThriftTypeConversions.valueOfElement(rows.get(row2).get(i)))) {
                return false;
            }
        }
        return true;
    }

    // pretty-print a grid
    public static String textLayout(List<List<String>> contents) {
        if (contents.isEmpty()) {
            return "[Empty table]";
        }
        int w = contents.get(0).size(); // The size of the first row determines the # of columns is this won't pad a bunch of empty init columns.

        List<Integer> cws = new ArrayList<>();
        for (int j = 0; j< w; j++) {
            int ci = j;
            // Each column's width is the longest string in it across all rows, header row
            // included.
            cws.add(contents.stream().map(l -> l.get(ci).length()).max(Integer::compare).get());
        }
        List<String> lines = new ArrayList<>();
        contents.forEach(l -> {
            List<String> line = new ArrayList<>();
            for (int j=0; j<w; j++) {
                // Each cell is padded with spaces on both sides to its column width.
                line.add(StringUtils.center(l.get(j), cws.get(j), " "));
            }
            lines.add(String.join("|", line));
        });
        return String.join("\n", lines);
    }

    @Override
    public String toString() {
        List<List<String>> contents = new ArrayList<>();
        // Header titles become the first line of the grid.
        contents.add(headers.stream().map(com.calbetia.graph.thrift.Header::getTitle).collect(Collectors.toList()));
        rows.forEach(l -> contents.add(l.stream().map(TypeConversions::elementToString).collect(Collectors.toList())));
        return textLayout(contents);
    }

    public int height() {
        return rows.size();
    }

    /**
     * Width is the longest row, which need not equal the number of headers.
     */
    public int width() {
        int w = 0;
        for (List l : rows) {
            w = l.size() > w ? l.size() : w;
        }
        return w;
    }


    /**
     * Null means out of range, but a null cell also returns null.
     */
    public Element get(int row, int col) {
        if (row < 0 || col < 0 || row >= rows.size() || col >= rows.get(row).size()) {
            return null;
        } else {
            return rows.get(row).get(col);
        }
    }

    // for labeling subcell components
    private static class Layout<T> {
        /**
         * sourceIndexes maps each element to its position in sources; index keeps the two in step.
         */
        Map<T, Integer> sourceIndexes;
        List<T> sources;
        List<List<Integer>> cells;

        /**
         * If sources has duplicates, the later position wins in sourceIndexes.
         */
        Layout(List<T> sources) {
            this.sources = sources;
            sourceIndexes = new HashMap<>();
            for (int i=0; i<sources.size(); i++) {
                sourceIndexes.put(sources.get(i), i);
            }
            this.cells = new ArrayList<>();
        }

        Layout() {
            this(new ArrayList<>());
        }

        /**
         * Appends one row of indexes per input row, adding unseen elements to sources.
         */
        Layout<T> add(List<List<T>> values) {
            for (List<T> row : values) {
                List<Integer> ri = row.stream().map(this::index).collect(Collectors.toList());
                cells.add(ri);
            }
            return this;
        }

        Layout<T> clear() {
            cells = new ArrayList<>();
            return this;
        }

        /**
         * The first sighting of an element gets the next free index; null cells get an index too.
         */
        Integer index(T v) {
            if (sourceIndexes.containsKey(v)) {
                return sourceIndexes.get(v);
            } else {
                Integer index = sources.size();
                sources.add(v);
                sourceIndexes.put(v, index);
                return index;
            }
        }

        List<Integer> index(List<T> vs) {
            return vs.stream().map(this::index).collect(Collectors.toList());
        }

    }
}
