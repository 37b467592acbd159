package com.calbetia.graph.permissions;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.javatuples.Pair;

/**
 * Query strings every user's permissions are built from, each paired with the level it is checked
 * against.
 */
public class BuiltInQueries {
	public static String sourceProps = "ds.warg,query;";
	public static String personProps = "p.email,firstName,lastName;";
	public static String viewProps =
					"rv.title,lastModified,columns,isDisplayingHidden,sorting,format,viewState;";
	public static String columnProps = "rc.title;rc.hidden;rc.node;rc.propertyName;rc.filter;rc.filters;rc.layout;rc.kind;rc.aggregation;";

	public static String myQueries(String verb) {
		return String.format("@me>%s:DataSource(ds)<?source:ReportView(rv)>?column:ReportColumn(rc);", verb) +
						sourceProps +
						viewProps +
						columnProps;
	}

	/**
	 * A pair is used for a requested level when its own level is at least that level. For example,
	 * queries(EDIT) keeps the two EDIT entries, and queries(READ) keeps all three.
	 */
	public static final List<Pair<Level,String>> queries = Arrays.asList(
					Pair.with(Level.READ, "Person(p);" + personProps),
					Pair.with(Level.EDIT,
									"@me>owns|edits|reads:DataSource(ds)<?source:ReportView(rv)>?column:ReportColumn(rc);" +
													sourceProps +
													"rv.* :C;" +
													"rc.* :C;" +
													"rv.@id,@edge :C;" +
													"rc.@id,@edge :C;"
					),
					Pair.with( Level.EDIT,
									"@me>owns:DataSource(ds)<owns|edits|reads:Person(p);" +
													"p.@edge :C"
					)
	);

	/**
	 * @param level A level to query for
	 * @return A stream of the built-in query strings whose level is at least level.
	 */
	public static Stream<String> queries(Level level) {
		return queries.stream().filter( p -> p.getValue0().atLeast(level)).map(Pair::getValue1);
	}

	/**
	 * @param uid A user ID.
	 * @param g A graph to query for the user
	 * @param level A level for which to construct the report.
	 * @return A stream of reports for built-in permissions queries.  Queries that fail to decode are left out.
	 */
	public static Stream<Report> reports(String uid, Graph g, Level level) {
		// A query that fails to decode or init is logged and dropped, so the stream can be shorter
		// than queries.
		return queries(level).map( query -> {
			try {
				return WargTranslations.toReport(query).init(g, uid);
			} catch (Exception e) {
				ActorSystemContainer.logError("Decoding built-in permissions report", e);
			}
			return null;
		}).filter( r -> r != null);
	}

	/**
	 * Constructs a data source from a built-in query, or returns null.
	 * @param query A pair of level and a query string from queries.
	 * @param uid A user ID.
	 * @param g A graph that contains (or will contain) the current user.
	 * @return A data source for the query
	 */
	protected static DataSource source(Pair<Level, String> query, String uid, Graph g) {
		Report r;
		try {
			r = WargTranslations.toReport(query.getValue1()).init(g, uid);
		} catch (Exception e) {
			ActorSystemContainer.logError("Decoding built-in permissions report", e);
			return null;
		}
		return new DataSource(query.getValue0(), r);
	}

	/**
	 * Constructs data sources from all built-in queries for the given user and graph.
	 * @param uid A user ID.
	 * @param g A graph that contains (or will contain) the current user.
	 * @return A map from query string to DataSource.
	 */
	public static Map<String,DataSource> dataSources(String uid, Graph g) {
		// Keys are the query strings. Two equal strings in queries would make toMap throw
		// IllegalStateException. A query whose source is null is left out.
		return queries.stream().map( p -> Pair.with(p.getValue1(), source(p, uid, g))).filter( p -> p.getValue1() != null)
				.collect(Collectors.toMap( Pair::getValue0, Pair::getValue1));
	}
}
