/*
 * Turns a StructuredQuery back into line-oriented query text made of a source line, one line per
 * traversal step, one line per definition output and one line per output column. writeWarg drives
 * the pass and concatenates the pieces in that order, following each map's iteration order.
 * writeStep, writeFilter and writePath call each other: a reaches filter renders a nested query as
 * an inline path, and that path is rebuilt by walking sourceStep links back from an end step. All
 * methods are static and share no state.
 */
package com.calbetia.graph.traversal.warg;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.thrift.Filter;
import com.calbetia.graph.thrift.FilterOperator;
import com.calbetia.graph.thrift.Permission;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.TraversalStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

class WargWriter
{
	static String writeWarg(StructuredQuery sq)
	{
		// The source is a type name, the literal "@me", or a quoted ID list, in that priority; for
		// example type "Person" with sourceName "p" gives "Person(p);\n".
		String s;
		if (sq.source.isSetType())
		{
			s = sq.source.getType();
		}
		else if (sq.source.isSetMe())
		{
			s = "@me";
		}
		else
		{
			s = writeIdList(sq.source.getIds());
		}
		s += "(" + sq.sourceName + ");\n";

		for (Map.Entry<String, TraversalStep> e : sq.steps.entrySet())
		{
			s += writeStep(e.getKey(), e.getValue(), true);
		}

		if (sq.isSetDefinitions())
		{
			for (Map.Entry<String, StructuredQuery> d : sq.definitions.entrySet())
			{
				s += writeDefinition(d.getKey(), d.getValue());
			}
		}

		for (TraversalOutput to : sq.outputs)
		{
			s += writeOutput(to);
		}

		return s;
	}

	static String writeIdList(List<String> vals)
	{
		// Quotes each ID and joins them with ", ", so ["a","b"] becomes ["a", "b"] and an empty
		// list becomes [].
		String s = String.join(", ", vals.stream().map(id -> "\"" + id + "\"").collect(Collectors.toList()));
		return "[" + s + "]";
	}

	static String writeOp(FilterOperator op)
	{
		switch (op)
		{
			case EQUALS:
				return "=";
			case NOT_EQUALS:
				return "!=";
			case EXISTS:
				return "^";
			case NOT_EXISTS:
				return "!^";
			case GREATER:
				return "<";
			case LESS:
				return ">";
			case CONTAINS:
				return "~";
			case REGEX:
				return "~=";
			default:
				return "^";
		}
	}

	static String writePermission(Permission p)
	{
		switch (p)
		{
			case READ:
				return "R";
			case EDIT:
				return "W";
			case CREATE:
				return "C";
			case ADMIN:
				return "A";
			case NO_ACCESS:
				return "X";
			default:
				return "";
		}
	}

	/**
	 * The step's own name is passed as the start of any reaches path, and a filter with no branch
	 * set yields an empty string, written by writeStep as "{}".
	 */
	static String writeFilter(String name, Filter filt)
	{
		if (filt.isSetProperty())
		{
			// For example property age, EQUALS and target 30 render as age = "30", with the target
			// always quoted through stringValue.
			return String.format("%s %s \"%s\"",
								 filt.getProperty().getProperty(),
								 writeOp(filt.getProperty().operator),
								 ThriftTypeConversions.stringValue(filt.getProperty().target));
		}
		else if (filt.isSetReference())
		{
			return String.format("%s (\"%s\")",
								 writeOp(filt.getReference().operator),
								 filt.getReference().step);
		}
		else if (filt.isSetReaches())
		{
			return writePath(filt.getReaches(), name, null);
		}
		else if (filt.isSetDoesNotReach())
		{
			return "!" + writePath(filt.getDoesNotReach(), name, null);
		}
		return "";
	}

	// Steps that no other step uses as its source step.
	static List<String> leaves(Map<String, TraversalStep> steps)
	{
		Function<String, Boolean> isSource =
			s -> !steps.values().stream().anyMatch(st -> st.sourceStep.equals(s));
		return steps.keySet().stream().filter(isSource::apply).collect(Collectors.toList());
	}

	static String writePath(StructuredQuery sq, String start, String end)
	{
		// With no end given, the first output's step label is used, or else the first leaf; with
		// no outputs and no leaves, get(0) throws IndexOutOfBoundsException outside the try.
		start = (start == null) ? sq.sourceName : start;
		if (end == null)
		{
			if (sq.outputs.isEmpty())
			{
				end = leaves(sq.steps).get(0);
			}
			else
			{
				end = sq.outputs.get(0).getStepLabel();
			}
		}
		// Walk back from the end step through source steps until the start is reached.
		List<TraversalStep> steps = new ArrayList<>();
		// A missing label makes get return null and the following field access throw, which is
		// reported as the error text instead. Tracing steps a (source root) and b (source a) with
		// end b gives [b], then [a, b], stopping because a's source is root.
		try
		{
			steps.add(sq.steps.get(end));
			while (!steps.get(0).sourceStep.equals(start))
			{
				steps.add(0, sq.steps.get(steps.get(0).sourceStep));
			}
		}
		catch (Exception e)
		{
			return "ERROR: UNRESOLVABLE PATH";
		}
		return String.join("",
						   steps.stream()
								.map(s -> writeStep(null, s, false))
								.collect(Collectors.toList()));
	}

	static String writeStep(String name, TraversalStep step, boolean asLine)
	{
		// For example a non-reversed optional edge "knows" to Person named p gives
		// ">?knows:Person(p)", and asLine with source "src" wraps it as
		// "(src)>?knows:Person(p);\n". Path steps pass a null name, so they carry no label.
		String s =
			((step.reversed) ? "<" : ">")
			+ ((step.isOptional) ? "?" : "")
			+ step.edgeLabel;
		if (step.vertexType != null && !step.vertexType.equals("*"))
		{
			s += ":" + step.vertexType;
		}
		if (name != null)
		{
			s += "(" + name + ")";
		}
		for (Filter filt : step.filters)
		{
			s += "{" + writeFilter(name, filt) + "}";
		}
		if (asLine)
		{
			s = "(" + step.sourceStep + ")" + s + ";\n";
		}
		return s;
	}

	/**
	 * Writes one "|name=path;\n" line per output of the definition, each path ending at that
	 * output's step; a definition with no outputs writes nothing.
	 */
	static String writeDefinition(String name, StructuredQuery definition)
	{
		String s = "";
		for (TraversalOutput to : definition.outputs)
		{
			s += "|" + name + "=" + writePath(definition, definition.sourceName, to.stepLabel) + ";\n";
		}

		return s;
	}

	static String writeOutput(TraversalOutput to)
	{
		// For example step p, property name, title Name and READ permission render as "p"."name"
		// "Name" :R; DEFAULT permission adds no suffix.
		String s = String.format("\"%s\".\"%s\" \"%s\"", to.stepLabel, to.propertyName, to.title);
		if (to.isSetPermission() && to.permission != Permission.DEFAULT)
		{
			s += " :" + writePermission(to.permission);
		}
		if (!to.annotations.isEmpty())
		{
			List<String> annotations = new ArrayList<>();
			for (String annotationName : to.annotations)
			{
				// An annotation with stored values is followed by their quoted list, as in sort
				// ["1"], and one without values stays bare.
				String annotation = annotationName;
				if (to.annotationValues.containsKey(annotationName))
				{
					List<String> svals =
						to.annotationValues.get(annotation).stream()
										   .map(ThriftTypeConversions::stringValue)
										   .collect(Collectors.toList());
					annotation += " " + writeIdList(svals);
				}
				annotations.add(annotation);
			}
			s += " -- " + String.join(" | ", annotations);
		}
		s += ";\n";
		return s;
	}
}
