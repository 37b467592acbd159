/*
 * Turns a long flat Table into a pivot table, and all aggregation happens here. get() sorts each
 * header by its pivot() into row keys, column keys or aggregated value columns. It then buckets
 * every input row index by a pair of Coordinates, one for the row key and one for the column key.
 * The output has the row key headers, then one conditioned copy of each value header per distinct
 * column key. Each output row holds the row key elements followed by one Aggregation per column
 * key and value column. HeaderSorter orders Coordinates using the headers' sortingOrder and "desc"
 * flag, and Coordinate acts as the map key.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.thrift.DataPoint;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Element;

// The purpose of this class is to turn a long single table with many replicated values
// into a pivot table with headers that cross the columns and clumps that cross the rows
// all aggregation is done here
public class PivotTable {

    /**
     * Source table; get() reads its headers and rows, and may annotate its headers.
     */
    Table input;

    public PivotTable(Table input) {
        this.input = input;
    }

    /**
     * Worked example: headers [region(row), year(col), sales(sum)] with rows (N,2020,5),
     * (N,2021,3), (N,2020,2) give rowCoords [0], columnCoords [1] and values [2]; the output
     * headers are region, sales@2020 and sales@2021, and the one output row is N, sum of [5,2],
     * sum of [3].
     */
    public Table get() {
        List<Integer> values = new ArrayList<>();
        List<Integer> rowCoords = new ArrayList<>();
        List<Integer> columnCoords = new ArrayList<>();
        for (int i = 0; i < input.headers.size(); i++){
            Header h = input.headers.get(i);
            // A "row" or "col" header never becomes a value column even if it has an aggregation;
            // a header with any other pivot and NONE aggregation is left out of the output.
            if (h.pivot().equals("row"))
                rowCoords.add(i);
            else if (h.pivot().equals("col"))
                columnCoords.add(i);
            else if (h.aggregation() != AggregationOperation.NONE)
                values.add(i);
        }
        // With nothing to aggregate, if every header has a non-empty pivot the result keeps the
        // headers and has no rows. Otherwise each unpivoted header is annotated with join_unique
        // and a newline value, and get() runs again on the same, now mutated, headers.
        if (values.isEmpty()) {
            ActorSystemContainer.logWarning("Pivot table", "Got a request for a non-aggregated table with column groups");
            if (input.headers.stream().filter(h -> h.pivot().length() == 0).count() == 0)
                return new Table(input.headers, new ArrayList<>());
            input.headers.stream().forEach(h -> {
                if (h.pivot().length() == 0)
                    h.annotate("join_unique", Collections.singletonList(Value.str("\n")));
            });
            return get();
        }
        // Row key -> column key -> indexes of the input rows that fall in that cell, in input
        // order.
        Map<Coordinate, Map<Coordinate, List<Integer>>> distribution = new HashMap<>();
        Set<Coordinate> allColumns = new HashSet<>();
        // The first input row seen for each row key supplies the raw row key elements shown at the
        // start of its output row.
        Map<Coordinate, List<Element>> rowExamples = new HashMap<Coordinate, List<Element>>();

        for (int row = 0; row < input.rows.size(); row++) {
            Coordinate cc = coordinateFromRow(row, columnCoords);
            Coordinate rc = coordinateFromRow(row, rowCoords);
            allColumns.add(cc);

            if (!distribution.containsKey(rc)) {
                distribution.put(rc, new HashMap<>());
                // Copied into an effectively final local so the lambda can capture the loop index.
                int lrv = row;
                rowExamples.put(rc, rowCoords.stream().map(column -> input.rows.get(lrv).get(column)).collect(Collectors.toList()));
            }
            if (!distribution.get(rc).containsKey(cc))
                distribution.get(rc).put(cc, new ArrayList<>());
            distribution.get(rc).get(cc).add(row);
        }
        // headers
        List<Coordinate> columns = allColumns.stream().collect(Collectors.toList());
        HeaderSorter colSort = new HeaderSorter(columnCoords);
        HeaderSorter rowSort = new HeaderSorter(rowCoords);
        columns.sort(colSort::compare);
        List<Header> headers = new ArrayList<>();
        // Output headers start with the row key headers in input order, then every value column
        // repeated for each sorted column key.
        rowCoords.forEach(index -> headers.add(input.headers.get(index)));
        for (Coordinate c : columns) {
            for (Integer vh : values) {
                headers.add(buildHeader(c, input.headers.get(vh), columnCoords));
            }
        }
        // rows
        List<Coordinate> rows = distribution.keySet().stream().collect(Collectors.toList());
        rows.sort(rowSort::compare);

        Table t = new Table(headers, new ArrayList<>());
        t.rowStacks = input.rowStacks;
        t.title = input.title;
        rows.forEach(rowKey -> {
            List<Element> rowValues = new ArrayList<>();
            rowExamples.get(rowKey).forEach(rowValues::add);
            columns.forEach(columnKey -> {
                values.forEach(valueColumn -> {
                    // A row key with no rows under this column key gets null from the map, which
                    // buildValue turns into an empty Aggregation.
                    rowValues.add(buildValue(distribution.get(rowKey).get(columnKey), valueColumn));
                });
            });
            t.rows.add(rowValues);
        });

        return t;
    }
    // for this individual coordinate, which defines the column, create a header that represents that column
    private Header buildHeader(Coordinate c, Header h, List<Integer> columns) {
        Header nh = new Header(h);
        // modify header
        List<DataPoint> conditions = new ArrayList<>();

        for (int i = 0; i < c.values.size(); i++) {
            Header source = input.headers.get(columns.get(i));
            conditions.add(new DataPoint(c.values.get(i), source, source.genericId()));
        }
        nh.conditions = conditions;

        return nh;
    }

    /**
     * Collects the cell's elements from the given column of each listed row and wraps them with
     * that column's aggregation operation; null cases give an empty list.
     */
    private Aggregation buildValue(List<Integer> cases, Integer column) {
        List<Element> els;
        if (cases != null)
            els = cases.stream().map(rowIndex -> input.rows.get(rowIndex).get(column)).collect(Collectors.toList());
        else
            els = new ArrayList<>();
        return new Aggregation(els, input.headers.get(column).aggregation());
    }

    /**
     * Holds positions into a key column list, ordered by each header's sortingOrder. List.sort is
     * stable, so ties keep their column order. Example: keys [year(order 2), region(order 1,
     * desc)] give order [1,0], so region is compared first and reversed.
     */
    class HeaderSorter {
        List<Integer> order = new ArrayList<>();
        Set<Integer> desc;

        HeaderSorter(List<Integer> columns) {
            List<Integer> sorting = new ArrayList<>();
            desc = new HashSet<>();
            for (int i=0; i < columns.size(); i++) {
                order.add(i);
                Header h = input.headers.get(columns.get(i));
                sorting.add(h.sortingOrder());
                if ("desc".equals(h.sorting())) {
                    desc.add(i);
                }
            }
            order.sort((c1, c2) -> sorting.get(c1).compareTo(sorting.get(c2)));
        }

        /**
         * The first key position whose values differ decides the result, using ReportSorter's
         * value ordering, negated for "desc" positions; equal on all positions returns 0.
         */
        int compare(Coordinate c1, Coordinate c2) {
            for (int i : order) {
                int c = ReportSorter.compare(c1.values.get(i), c2.values.get(i));
                if (c != 0) {
                    if (desc.contains(i)) {
                        return -1 * c;
                    } else {
                        return c;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Builds the key for one row from the chosen columns. An empty column list gives an empty
     * Coordinate, so every row shares one key, for example a single column group when nothing
     * pivots on "col".
     */
    Coordinate coordinateFromRow(Integer row, List<Integer> columns) {
        return new Coordinate(columns.stream()
                .map(c -> ThriftTypeConversions.valueOfElement(input.rows.get(row).get(c)))
                .collect(Collectors.toList()));
    }

    /**
     * Hash-map key over an ordered list of Values.
     */
    class Coordinate {
        List<Value> values;
        /**
         * Summed once in the constructor, so the values list must not change after construction.
         */
        Integer hash = 0;

        Coordinate(List<Value> values) {
            this.values = values;

            for (Value v : values) {
                // The sum ignores order, so [a,b] and [b,a] share a hash, but equals compares the
                // lists in order and keeps them as distinct keys.
                hash += v.hashCode();
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof Coordinate &&
                    ((Coordinate) other).values.equals(values));
        }
    }




}
