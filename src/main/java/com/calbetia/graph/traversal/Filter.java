/*
 * Wraps a boolean test over vertices or paths and counts rejections. Static factories build tests
 * from property values, numeric comparisons, step references, traversal continuations and Thrift
 * filter messages. Every check goes through ok, which rejects null without running the test and
 * reports each rejection to onReject. Filters chain with after, which runs the earlier filter
 * first, and a filter can be laid over an iterator.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.thrift.FilterOperator;
import com.calbetia.graph.thrift.PropertyValueFilter;
import com.calbetia.graph.thrift.Value;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class Filter<T> {
	public Function<T, Boolean> test;
	/**
	 * Counts rejections for this filter object; a wrapping filter and the filter it wraps keep
	 * separate counts.
	 */
	public long rejected = 0;

	public Filter(Function<T, Boolean> test) {
		this.test = test;
	}

	public static Filter<Vertex> vertexHasProps(Object... keyValues) {
		Map<String, Object> props = TypeConversions.makeMap(keyValues);
		return vertexHasProps(props);
	}

	public static Filter<Vertex> vertexHasProps(Map<String, Object> props) {
		Function<Vertex, Boolean> t = v -> {
			for (String k : props.keySet())
				if (!(v.property(k).isPresent() && v.property(k).value().equals(props.get(k))))
					return false;
			return true;
		};
		return new Filter<Vertex>(t);
	}

    public static Filter<Vertex> vertexHas(String property, List<Object> values)
    {
        Function<Vertex, Boolean> t = v -> {
            VertexProperty vp = v.property(property);
            // A null in values matches vertices lacking the property: with [null, "x"], a vertex
            // without it or with "x" passes.
            return     vp.isPresent() ? values.contains(vp.value()) : values.contains(null);
        };

        return new Filter<Vertex>(t);
    }

    public static Filter<Vertex> vertexHasType(String... types)
    {
        return vertexHas("@type", Arrays.asList(types));
    }


    public static Filter<Vertex> vertexHasNot(String property, List<Object> values)
    {
        Function<Vertex, Boolean> t = v ->
        {
            VertexProperty vp = v.property(property);
            // With ["x"], a missing property or "y" passes and "x" fails; with [null, "x"], a
            // missing property fails as well.
            if (values.contains(null))
                return ( vp.isPresent() && !values.contains(vp.value()) );
            else
                return !( vp.isPresent() && values.contains(vp.value()) );
        };
        return new Filter<Vertex>(t);
    }

    public static Filter<Vertex> vertexGreater(String property, Object value)
    {
        // The bound is converted once, when the filter is built.
        Double comparisonValue = TypeConversions.getDouble(value);
        Function<Vertex, Boolean> t = v -> {
            VertexProperty vp = v.property(property);
            // A missing property is never greater or less than the bound.
            if(!vp.isPresent()) {
                return false;
            }
            Double vertexValue = TypeConversions.getDouble(vp.value());
            return vertexValue > comparisonValue;
        };
        return new Filter<Vertex>(t);
    }

    public static Filter<Vertex> vertexLess(String property, Object value)
    {
        Double comparisonValue = TypeConversions.getDouble(value);
        Function<Vertex, Boolean> t = v -> {
            VertexProperty vp = v.property(property);
            if(!vp.isPresent()) {
                return false;
            }
            Double vertexValue = TypeConversions.getDouble(vp.value());
            return vertexValue < comparisonValue;
        };
        return new Filter<Vertex>(t);
    }

    /*
    Define a comparison between two vertices on a path. If "equal" is true, the guids of the vertices
    at these steps must be equal, otherwise they must differ or a step must be missing
     */
    public static Filter<Path> stepReference(String fromStep, String toStep, boolean equal)
    {
        return new Filter<Path>(path ->
                                {
                                    boolean eq;
                                    // If either step is missing, eq is false, so a not-equal
                                    // filter passes and an equal filter fails.
                                    if (path.has(fromStep) && path.has(toStep)) {
                                        eq = GraphFunctions.guid(path.getV(fromStep)).equals(GraphFunctions.guid(path.getV(toStep)));
                                    } else eq = false;
                                    return equal == eq;
                                });
    }

	public static Filter<Vertex> elementFilterToV(Filter<Element> f) 
	{
		// The inner filter's ok is called, so a rejection is counted on both f and this wrapper.
		return new Filter<Vertex>(v -> f.ok(v));
	}
	
	// apply a vertex filter to the vertex at a labelled step
	public static Filter<Path> vertexFilterOnPath(String label, Filter<Vertex> filt) 
	{
        // The first value of the entry stored under label is the vertex tested.
        Function<Path, Boolean> t = p -> filt.ok(p.get(label).getValue0());
		return new Filter<Path>(t);
	}

	public static Filter<Path> alwaysTrue() {
		return new Filter<Path>(p -> {
			return true;
		});
	}

    public static Filter<Vertex> pathFilterOnVertex(String label, Filter<Path> filter)
    {
        // Returns null for a null filter, which after accepts as meaning no filter.
        if (filter == null)
            return null;
        else
            return new Filter<>(v -> {
                // The vertex is wrapped as a one-step path under label so a path filter can test
                // it alone.
                return filter.ok(Path.with(label, v));
            });
    }
	
	public static Filter<Path> pathContinuesTo(TraversalContinuation tc)
	{
	    // Passes when the continuation yields at least one path from this one; only the first
	    // result is pulled.
	    Function<Path, Boolean> t = v -> tc.after(new SingleIterator<Path>(v)).hasNext();
		return new Filter<Path>(t);
	}

    public static Filter<Path> pathNotContinuesTo(TraversalContinuation tc)
    {
        Function<Path, Boolean> t = v -> {
            return !tc.after(new SingleIterator<Path>(v)).hasNext();
        };
        return new Filter<>(t);
    }
	
	/**
	 * Called with null when the input itself was null.
	 */
	public void onReject(T v) { rejected++; }
	
	public T ifOk(T v) {
		if (ok(v))
			return v;
		else
			return null;
	}
	
    public static Filter<Vertex> thriftValueFilter(PropertyValueFilter pvf)
    {
        Value target = pvf.target;
        FilterOperator op = pvf.getOperator();
        String propertyName = pvf.getProperty();
        Function<Vertex, Boolean> t = v -> {
            // The property is read even when absent and passed through valueOfElement, so how a
            // missing value compares is up to that conversion and compare.
            Value source = ThriftTypeConversions.valueOfElement(v.property(propertyName));
            return ThriftTypeConversions.compare(source, op, target);
        };
        return new Filter<Vertex>(t);
    }

    public static Filter<Path> fromFrugalFilter(String stepName,
                                                        com.calbetia.graph.thrift.Filter filter)
    {
        // Set fields are checked in a fixed order of property, reaches, doesNotReach and
        // reference, and the first one found decides.
        if (filter.isSetProperty())
        {
            return vertexFilterOnPath(stepName, thriftValueFilter(filter.getProperty()));
        }
        else if (filter.isSetReaches())
        {
            TraversalContinuation tc = new TraversalContinuation(filter.getReaches());
            return pathContinuesTo(tc);
        }
        else if (filter.isSetDoesNotReach())
        {
            TraversalContinuation tc = new TraversalContinuation(filter.getDoesNotReach());
            return pathNotContinuesTo(tc);
        }
        else if (filter.isSetReference())
        {
            // EQUALS requires the same vertex at both steps; any other operator requires different
            // vertices or a missing step.
            return stepReference(stepName, filter.getReference().step, filter.getReference().operator == FilterOperator.EQUALS);
        }
        else
        {
            ActorSystemContainer.logWarning("filters", "Ignoring unknown frugal filter type: " + filter.toString());
            // An unknown filter is logged and accepts everything rather than blocking paths.
            return alwaysTrue();
        } // type switch
    }

    public static Filter<Path> fromFrugalFilters(String stepName, List<com.calbetia.graph.thrift.Filter> filters)
    {
        // Starting from alwaysTrue means an empty list accepts every path.
        Filter<Path> f = alwaysTrue();
        for(com.calbetia.graph.thrift.Filter tf : filters)
        {
            // Each new filter wraps the chain so far, so filters run in list order and stop at the
            // first rejection.
            f = fromFrugalFilter(stepName, tf).after(f);
        } // for filters in list
        return f;
    }

	public Boolean ok(T v) {
		if (v == null) {
			onReject(null);
			return false;
		} else if (test.apply(v))
			return true;	
		else {
			onReject(v);
			return false;
		}
	}
	
	public Filter<T> after(Filter<T> f) {
		// f runs first, and x reaches this filter only if f accepts it.
		if (f == null)
			return this;
		else
			return new Filter<T>(x -> f.ok(x) && ok(x));
	}
	
	public Iterator<T> after(Iterator<T>source)
	{
		// Each item passes through ifOk, so a rejected item is mapped to null.
		return new MappingIterator<T,T>(source, this::ifOk);
	}
	
	
}
