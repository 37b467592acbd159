/*
 * Periodically builds an Accountgraphsnapshot of the latest account graph and sends it to the
 * analytics reporter. At start it schedules a repeating SEND_ACCOUNT_GRAPH_SNAPSHOT tick to itself
 * and sends a ChangeNotificationRequest to graphProvider. Each GraphState it receives replaces the
 * stored graph and its change timestamp. On a tick with a graph held, computeGraphSnapshot counts
 * edges and vertices, then summarizes per-vertex edge counts and property counts with the inner
 * Statistics class. Ticks that arrive before the first GraphState send nothing.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorSelection;
import akka.actor.Cancellable;

import com.google.common.collect.Iterators;
import com.calbetia.appintelligence.analytics.definitions.graphdb_server.v1.Accountgraphsnapshot;
import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.messages.ChangeNotificationRequest;
import com.calbetia.graph.messages.GraphState;
import com.calbetia.graph.messages.MessageEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;

import scala.concurrent.duration.FiniteDuration;

/**
 * This Class handles computing account metrics every Interval seconds. Sends the results to the analytics reporter.
 */
public class MetricsComputer extends WActor {
	/**
	 * Tick period in seconds, fixed in the constructor: at least MIN_INTERVAL, or DEFAULT_INTERVAL
	 * when ANALYTICS_INTERVAL does not parse.
	 */
	FiniteDuration interval;
	private TraversableGraph graph;
	/**
	 * Change timestamp of the graph held in graph; handle sets it just before setGraph, so it is
	 * filled whenever a GraphState has supplied the graph.
	 */
	private Long timestampFromGraphState;
	final static long MIN_INTERVAL = 600;
	final static long DEFAULT_INTERVAL =  7200;

	public MetricsComputer(AccountContext account) {
		super(account);
		try {
			long interval = Long.valueOf(GlobalConfiguration.get("ANALYTICS_INTERVAL"));
			// Clamps short or negative values, e.g. a setting of 300 becomes 600 while 3600 stays
			// 3600.
			interval = Math.max(MIN_INTERVAL, interval);
			this.interval = FiniteDuration.apply(interval, TimeUnit.SECONDS);
		} catch (NumberFormatException e) { //This will happen if the var is not set
			this.interval = FiniteDuration.apply(DEFAULT_INTERVAL, TimeUnit.SECONDS);
		}
		graph = null;
	}

	@Override
	public void preStart() throws Exception {
		// The first tick comes one full interval after start, not immediately, and then repeats
		// every interval.
		Cancellable task = getContext().system()
			.scheduler()
			.schedule(this.interval, this.interval, this.self(),
					MessageEnum.SEND_ACCOUNT_GRAPH_SNAPSHOT,
					this.getContext().dispatcher(),
					this.self());
		this.scheduledItems.add(task);
		this.tellPath("graphProvider", new ChangeNotificationRequest(null));
		this.goLive();
	}

	@Override
	public boolean handle(Object message) throws Exception {
		if (message.equals(MessageEnum.SEND_ACCOUNT_GRAPH_SNAPSHOT)) {
			// A tick that arrives before any GraphState finds no graph and is dropped without a
			// report.
			if (this.graph != null) {
				Accountgraphsnapshot accountgraphsnapshot = this.computeGraphSnapshot();
				this.getAnalyticReporterSelection().tell(accountgraphsnapshot, self());
			}

		} else if (message instanceof GraphState) {
			GraphState newstate = (GraphState) message;
			timestampFromGraphState = newstate.latestChangeSet().timeStamp;
			this.setGraph(new TraversableGraph(newstate.graph()));
		} else {
			return false;
		}
		return true;
	}

	ActorSelection getAnalyticReporterSelection() {
		return this.getContext().actorSelection(Paths.topLevelPath(Paths.analyticReporter));
	}

	/**
	 * Edge counts use Direction.BOTH, so each vertex contributes all of its incident edges. Mean
	 * and median are truncated by the long casts, e.g. degrees [1,2,4] give a mean of 2.33
	 * reported as 2, and degrees [1,2,3,4] give a median of 2.5 reported as 2. Standard deviations
	 * stay as doubles.
	 */
	protected Accountgraphsnapshot computeGraphSnapshot() {
		Accountgraphsnapshot  accountgraphsnapshot = new Accountgraphsnapshot();
		accountgraphsnapshot.setValue(1l); // Which is just a count of the graph
		long numberEdge = this.graph.getEdgeLength();
		accountgraphsnapshot.setDimensionNumEdges(numberEdge);
		long numberVertices = this.graph.getVerticesLength();
		accountgraphsnapshot.setDimensionNumVerticies(numberVertices);
		accountgraphsnapshot.setDimensionAccountId(this.account.accountNumber());
		accountgraphsnapshot.setDimensionAccountResourceId(this.account.name);
		accountgraphsnapshot.setDimensionTimestampUnix(timestampFromGraphState);
		Iterator<Vertex> it = graph.vertices();
		ArrayList<Integer> edgesData = new ArrayList<>();
		ArrayList<Integer> propData = new ArrayList<>();
		while (it.hasNext()) {
			Vertex v = it.next();
			edgesData.add(Iterators.size(v.edges(Direction.BOTH)));
			propData.add(Iterators.size(v.properties()));
		}
		// With no vertex, min, max and median are 0.
		Statistics edges = new Statistics(edgesData.stream().mapToInt(i->i).toArray());
		Statistics props = new Statistics(propData.stream().mapToInt(i->i).toArray());
		accountgraphsnapshot.setDimensionMinCardinality(edges.min());
		accountgraphsnapshot.setDimensionMaxCardinality(edges.max());
		accountgraphsnapshot.setDimensionMeanCardinality((long) edges.getMean());
		accountgraphsnapshot.setDimensionMedianCardinality((long) edges.median());
		accountgraphsnapshot.setDimensionStdCardinality(edges.getStdDev());
		accountgraphsnapshot.setDimensionMinPropertyNum(props.min());
		accountgraphsnapshot.setDimensionMaxPropertyNum(props.max());
		accountgraphsnapshot.setDimensionMeanPropertyNum((long) props.getMean());
		accountgraphsnapshot.setDimensionMedianPropertyNum((long) props.median());
		accountgraphsnapshot.setDimensionStdPropertyNum(props.getStdDev());

		return accountgraphsnapshot;
	}

	protected void setGraph(TraversableGraph graph) {
		this.graph = graph;
	}

	/**
	 * Container for integer statistics related to the graph vertices. e.g computing the mean, median, max,
	 * min, std num of edges per vertex or number of properties etc
	 */
	public class Statistics
	{
		int data[];
		int size;

		public Statistics(int data[])
		{
			// The caller's array is kept and sorted in place, so min, max and median can read it
			// by index.
			this.data = data;
			size = data.length;
			Arrays.sort(data);
		}

		double getMean()
		{
			double sum = 0.0;
			for(int a : data)
				sum += a;
			// With an empty array this is 0.0/0, i.e. NaN, which the long cast in
			// computeGraphSnapshot turns into 0.
			return sum/size;
		}

		double getVariance()
		{
			double mean = getMean();
			double temp = 0;
			for(double a :data)
				temp += (a-mean)*(a-mean);
			// Population variance, dividing by size rather than size-1: for [1,3] the mean is 2
			// and the variance is (1+1)/2 = 1. An empty array gives NaN.
			return temp/size;
		}

		double getStdDev()
		{
			return Math.sqrt(getVariance());
		}

		public double median() {
			if (size == 0)
				return 0;
			// On an even count the two middle values are averaged, e.g. [1,2,4,5] gives (2+4)/2.0
			// = 3.0. On an odd count the middle element is used, e.g. [1,2,4] gives 2.
			if (data.length % 2 == 0)
				return (data[(data.length / 2) - 1] + data[data.length / 2]) / 2.0;
			else
				return (double) data[data.length / 2];
		}

		public int min() {
			return size == 0 ? 0 : this.data[0];
		}

		public int max() {
			return size == 0 ? 0 : this.data[data.length - 1];
		}


	}

}
