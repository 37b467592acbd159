package com.calbetia.graph.traversal;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/*
Calculates an aggregation
 */
public enum AggregationOperation {
    NONE, SUM, COUNT, COUNT_UNIQUE, AVERAGE, STRING_JOIN, JOIN_UNIQUE, EXISTS;

    /**
     * An enum constant is a single shared instance, so these arguments are seen by every use of
     * that operation: each Aggregation keeps the ones set when it was made, and applies with those.
     */
    public List<Value> arguments = null;

    public Value apply(List<Value> input, List<Value> arguments)
    {
        switch (this)
        {
            case SUM:
                return sum(input);
            case AVERAGE:
                return average(input);
            case COUNT:
                return count(input);
            case STRING_JOIN:
                // Keeps duplicates and the input order.
                return Value.str(String.join(joiner(arguments),
                        input.stream()
                        .map(i -> ThriftTypeConversions.stringValue(i))
                        .collect(Collectors.toList())));
            case COUNT_UNIQUE:
                return uniqueCount(input);
            case EXISTS:
                return exists(input);
            case JOIN_UNIQUE:
                // Drops "@missing", removes duplicates, then sorts ignoring case. For example,
                // ["b", "A", "b"] becomes "A, b".
                List<String> uvs = new ArrayList<String>();
                uvs.addAll(input.stream().map(i -> ThriftTypeConversions.stringValue(i))
                        .filter(i -> !i.equals("@missing"))
                        .collect(Collectors.toSet()));
                uvs.sort((s1, s2) -> s1.toLowerCase().compareTo(s2.toLowerCase()));
                return Value.str(String.join(joiner(arguments), uvs));
            default:
                return Value.listV(input);
        } // switch
    }

    static String joiner(List<Value> arguments)
    {
        // With no arguments the separator is ", ". Otherwise the first argument is used as text.
        if (arguments == null || arguments.size() <= 0)
            return ", ";
        else
            return ThriftTypeConversions.stringValue(arguments.get(0));
    }

    public void setArguments(List<Value> vals)
    {
        // Replaces the arguments with a new list, so a list already taken is never changed. A
        // null list still leaves arguments non-null.
        this.arguments = new ArrayList<>();
        if (vals != null)
            this.arguments.addAll(vals);
    }


    private Value exists(List<Value> input){
        // True for any non-empty input, whatever the values are.
        return Value.bit(input.size() > 0);
    }

    private Value sum(List<Value> input)
    {
        double sum = 0;
        for (Value i: input)
        {
            Double v = ThriftTypeConversions.numericalValue(i);
            // A single NaN makes the whole sum NaN and ends the loop early.
            if(v.isNaN())
                return Value.number(v);
            sum += v;
        }
        return Value.number(sum);
    }

    private Value average(List<Value> input)
    {
        // [2, 4] gives 3. Empty input gives 0/0, which is NaN.
        return Value.number(sum(input).getNumber() / input.size());
    }

    private Value count(List<Value> input)
    {
        return Value.integer(input.size());
    }

    private Value uniqueCount(List<Value> input)
    {
        // Uniqueness follows Value equals/hashCode.
        Set<Object> set = new HashSet<Object>();
        input.forEach(set::add);
        return Value.integer(set.size());
    }
}
