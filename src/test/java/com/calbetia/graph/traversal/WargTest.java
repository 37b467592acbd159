/*
 * Tests for the Warg query language. Query text is parsed into a StructuredQuery, written back, or
 * turned into a report that is initialised on the Graphs.graph() fixture and rendered as joined
 * strings or as a laid-out Table. In the fixture, Ada owns the Docs alpha (size 5) and beta (size
 * 1), Bob owns none, and beta cites alpha. Most checks go through the run helper, so each expected
 * string is the whole rendered output of a query.
 */
package com.calbetia.graph.traversal;

import static org.junit.Assert.*;

import com.calbetia.graph.Graphs;
import com.calbetia.graph.permissions.BuiltInQueries;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.FilterOperator;
import com.calbetia.graph.thrift.Permission;
import com.calbetia.graph.thrift.PropertyValueFilter;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.warg.WargSyntaxException;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.junit.Test;

/** Warg text, and the traversals, filters, outputs and tables that run from it. */
public class WargTest {
    /**
     * Renders a query's result on the fixture, with the fields of a row joined by commas and the
     * rows joined by |. A query that yields no rows renders as the empty string.
     */
    static String run(String warg) throws Exception {
        return WargTranslations.toReport(warg).init(Graphs.graph(), "0").stringJoin(",", "|");
    }

    @Test
    public void writtenQueriesParseBackToTheSameQuery() throws Exception {
        // The first query uses most of the syntax at once: filters, an optional reversed step with
        // a negated sub-step, a definition, quoted names, a title, a permission, annotations with
        // values, and a plain @id output.
        List<String> queries = new java.util.ArrayList<>(Arrays.asList(
            "Person(p)>owns:Doc(d){title ~ \"a\"}{size < \"0\"}<?cites:Doc(c){!>owns:Person};|ref=>cites:Doc;\n"
                + "\"d\".\"title\" \"Title\" :W -- group | filter [\"alpha\", \"beta\"];d.size :R;c.@id;",
            "[\"d1\", \"d2\"](d)>ref(r){= (\"d\")};"));
        // The text of every built-in query is added too, so the writer must round-trip those
        // queries as well.
        BuiltInQueries.queries.stream().map(Pair::getValue1).forEach(queries::add);
        for (String q : queries) {
            StructuredQuery sq = WargTranslations.parseWarg(q);
            // Parse, write, then parse again: the two parsed forms must be equal, and the query
            // text serves as the failure message.
            assertEquals(q, sq, WargTranslations.parseWarg(WargTranslations.writeWarg(sq)));
        }
        StructuredQuery sq = WargTranslations.parseWarg(queries.get(0));
        assertEquals(FilterOperator.GREATER, sq.steps.get("d").filters.get(1).getProperty().operator);
        // The <? prefix sets both the optional flag and the reversed flag on step c.
        assertTrue(sq.steps.get("c").isOptional && sq.steps.get("c").reversed);
        // The output written with a quoted title and :W parses to EDIT, keeps its annotations in
        // order, and filter holds its two listed values.
        TraversalOutput title = sq.outputs.get(0);
        assertEquals(Permission.EDIT, title.permission);
        assertEquals(Arrays.asList("group", "filter"), title.annotations);
        assertEquals(2, title.annotationValues.get("filter").size());
        // An output with no title is named after its step and property.
        assertEquals("d.size", sq.outputs.get(1).title);
        // Alternated edge labels in a definition are kept as one key joined by |.
        assertTrue(WargTranslations.parseWarg(BuiltInQueries.queries.get(1).getValue1()).definitions.containsKey("owns|edits|reads"));
    }

    @Test
    public void syntaxErrorsCarryTheirPositions() {
        try {
            WargTranslations.parseWarg("Doc(d);\n(d)>owns:Person(p;\nd.title;\n(x)>owns(q);");
            fail("parsed");
        } catch (WargSyntaxException e) {
            assertEquals(2, e.errors.size());
            assertEquals(2, e.errors.get(0).get("line"));
            assertEquals(18, e.errors.get(0).get("column"));
            assertTrue(e.errors.get(1).get("message").toString().contains("unknown step x"));
        }
    }

    @Test
    public void filtersSelectByEachOperator() throws Exception {
        // Each filter narrows Ada's two Docs. Beta is the one that cites a Doc, its size is below
        // 2, and alpha's size is above 2.
        String base = "Person(p)>owns:Doc(d)";
        assertEquals("alpha", run(base + "{title = \"alpha\"};d.title;"));
        assertEquals("beta", run(base + "{title != \"alpha\"};d.title;"));
        assertEquals("alpha|beta", run(base + "{title ^ \"\"};d.title;"));
        // Negating the match that kept both titles keeps neither, so the render is empty.
        assertEquals("", run(base + "{title !^ \"\"};d.title;"));
        assertEquals("beta", run(base + "{title ~ \"et\"};d.title;"));
        assertEquals("alpha", run(base + "{title ~= \"a.*a\"};d.title;"));
        assertEquals("beta", run(base + "{size < \"2\"};d.title;"));
        assertEquals("alpha", run(base + "{size > \"2\"};d.title;"));
        assertEquals("beta", run(base + "{>cites:Doc};d.title;"));
        assertEquals("alpha", run(base + "{!>cites:Doc};d.title;"));
    }

    @Test
    public void optionalStepsDefinitionsSortingAggregationAndPivots() throws Exception {
        // Without ?, Bob, who owns nothing, is left out. With ?, he stays and his missing title
        // renders as @missing.
        assertEquals("Ada,alpha|Ada,beta", run("Person(p)>owns:Doc(d);p.firstName -- asc;d.title -- asc;"));
        assertEquals("Ada,alpha|Ada,beta|Bob,@missing", run("Person(p)>?owns:Doc(d);p.firstName -- asc;d.title -- asc;"));
        assertEquals("alpha|beta", run("Person(p)>owns|cites:Doc(d);d.title -- asc;"));
        // link is defined as >cites:Doc, so each row pairs beta with the Doc it cites.
        assertEquals("beta,alpha", run("Doc(d)>link(c);|link=>cites:Doc;d.title;c.title;"));
        assertEquals("beta|alpha", run("Doc(d);d.title -- desc;"));
        String sum = WargTranslations.toReport("Person(p)>owns:Doc(d);p.firstName -- row;d.size -- sum;")
            .init(Graphs.graph(), "0").layoutTable().toString();
        String pivot = WargTranslations.toReport("Person(p)>owns:Doc(d);p.firstName -- row;d.title -- col;d.size -- sum;")
            .init(Graphs.graph(), "0").layoutTable().toString();
        // Pivoting on title makes one column per Doc, so Ada's row holds 1.0 and 5.0. Without col,
        // the sum gives 6.0. Sums come out as doubles.
        assertTrue(pivot, pivot.matches("(?s).*Ada\\s*\\|\\s*1\\.0\\s*\\|\\s*5\\.0\\s*"));
        assertTrue(sum, sum.matches("(?s).*Ada\\s*\\|\\s*6\\.0\\s*"));
        // each column joins with its own separator
        String joins = WargTranslations.toReport("Person(p)>owns:Doc(d);p.firstName -- row;d.title -- join [\" / \"];"
            + "d.size -- join [\"+\"];").init(Graphs.graph(), "0").layoutTable().toString();
        // Both orders are accepted because only the separators are being checked.
        assertTrue(joins, joins.contains("alpha / beta") || joins.contains("beta / alpha"));
        assertTrue(joins, joins.contains("1+5") || joins.contains("5+1"));
        // a slice keeps the row-selecting columns it holds
        Table rows = WargTranslations.toReport("Person(p)>owns:Doc(d);p.firstName -- row;d.title;").init(Graphs.graph(), "0").layoutTable();
        // The two slices differ only in their last two arguments. The one from 0 keeps the single
        // row-selecting column, and the one from 1 to 2 keeps none.
        assertEquals(1, (int) rows.slice(0, 1, 0, -1).rowStacks);
        assertEquals(0, (int) rows.slice(0, 1, 1, 2).rowStacks);
    }

    @Test
    public void stepsEdgesAndTypesAlongAQuery() throws Exception {
        // Each of Ada's two owns edges yields its label, one value per row.
        assertEquals(List.of(Value.str("owns"), Value.str("owns")),
            WargTranslations.toReport("Person(p)>owns:Doc(d);d.@edgeLabel;").init(Graphs.graph(), "0").data().values);
        // a definition's step moved to a new start runs from there
        TraversalContinuation moved = WargTranslations.toReport("Doc(d)>link(c);|link=>cites:Doc;d.title;c.title;")
            .traversal.continuation.withStart("x");
        // Starting the continuation at d2 as step x follows link to d1, the Doc that d2 cites.
        java.util.Iterator<Path> linked = moved.after(new SingleIterator<>(Path.with("x", Graphs.graph().getVertex("d2"))));
        assertEquals("d1", linked.next().getV("c").id());
        // An ID list whose only filter fixes @type to Doc reports Doc as its vertex type.
        IDList start = new IDList("d", java.util.Set.of("d1"));
        start.filters.add(com.calbetia.graph.thrift.Filter.property(new PropertyValueFilter("@type", FilterOperator.EQUALS,
            Value.str("Doc"))));
        assertEquals("Doc", start.vertexType());
        Map<String, TypeDescription> types = Map.of(
            "Person", new TypeDescription(List.of(), Map.of(), Map.of("owns", new EdgeDescription(Set.of("Doc"), false)), false),
            "Doc", new TypeDescription(List.of(), Map.of(), Map.of("cites", new EdgeDescription(Set.of("Note"), false)), false));
        // Types are inferred step by step from the structure. Person's owns reaches Doc and Doc's
        // cites reaches Note, so c can only be a Note.
        assertEquals(Set.of("Note"), WargTranslations.toReport("Person(p)>owns(d)>cites(c);c.title;").traversal.continuation
            .typesOf("c", new Structure(types), Set.of("Person")));
        TraversalContinuation owns = WargTranslations.toReport("Person(p)>owns:Doc(d);d.title;").traversal.continuation;
        // The call runs with a 5-second limit so that a hang fails the test instead of stalling
        // it. An edge type that the query never traverses must not count as an update.
        assertFalse(java.util.concurrent.CompletableFuture.supplyAsync(() -> owns.edgeUpdate("Doc", "cites", "Doc",
            new java.util.HashMap<>())).get(5, java.util.concurrent.TimeUnit.SECONDS));
        // The owns edge from Person to Doc is the one this query follows, so a change to it must
        // count as an update.
        assertTrue(owns.edgeUpdate("Person", "owns", "Doc", new java.util.HashMap<>()));
    }
}
