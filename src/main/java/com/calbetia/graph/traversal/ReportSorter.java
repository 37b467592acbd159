/*
 * Orders Paths column by column. Headers are copied and sorted by sortingOrder, and for each
 * header the values the two paths hold for it are compared, with the first difference deciding the
 * result, negated for "desc". The static value comparison is also used by PivotTable's
 * HeaderSorter.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ReportSorter implements Comparator<Path> {
    public List<Header> columns = new ArrayList<>();

    ReportSorter(List<Header> columns) {
        this.columns.addAll(columns);
        // List.sort is stable, so headers with equal sortingOrder keep their layout order.
        this.columns.sort((h1, h2) -> h1.sortingOrder().compareTo(h2.sortingOrder()));
    }

    @Override
    public int compare(Path o1, Path o2) {
        for (Header h : columns) {
            Value v1 = h.valueFromElement(h.elementIn(o1));
            Value v2 = h.valueFromElement(h.elementIn(o2));
            int c = compare(v1, v2);
            if (c != 0) {
                if (h.sorting().equals("desc")) {
                    c = -1 * c;
                }
                return c;
            }
        }
        return 0;
    }

    public List<Path> apply(List<Path> input) {
        // Sorts the given list in place and returns that same list.
        input.sort(this);
        return input;
    }

    /**
     * Tries numeric order first, then the "text" entries of two maps, then case-insensitive string
     * order.
     */
    static int compare(Value v1, Value v2) {
        if (v1 == null || v2 == null) {
            // A null on either side falls back to string comparison.
            return compareAsStrings(v1, v2);
        }
        Double v1d = ThriftTypeConversions.numerical(v1);
        Double v2d = ThriftTypeConversions.numerical(v2);
        // Double.equals treats NaN as equal to NaN, unlike ==, so this test detects values with no
        // numeric reading. When both convert, 9 sorts before 10 instead of after it as in string
        // order.
        if (!v1d.equals(Double.NaN) && !v2d.equals(Double.NaN)) {
            return v1d.compareTo(v2d);
        } else if (v1.isSetMapV() && v2.isSetMapV() && v1.getMapV().containsKey("text")) {
            // Only v1 must hold "text"; if v2 lacks it, an empty string value is compared instead.
            return compareAsStrings(v1.getMapV().get("text"), v2.getMapV().getOrDefault("text", Value.str("")));
        } else {
            return compareAsStrings(v1, v2);
        }
    }

    static int compareAsStrings(Value v1, Value v2) {
        // Lowercasing makes the order case-insensitive, so "apple" sorts before "Banana".
        return ThriftTypeConversions.stringValue(v1).toLowerCase().compareTo(ThriftTypeConversions.stringValue(v2).toLowerCase());
    }
}
