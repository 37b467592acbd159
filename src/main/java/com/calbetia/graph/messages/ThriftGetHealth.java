/*
 * Aggregates a batch of op outcomes into a health figure for the graph service. compute builds a
 * new, completed instance from the outcomes and the account counts. health, summary and
 * graphServiceHealth then read those totals. op is empty, so the figures come only from compute.
 */
package com.calbetia.graph.messages;

import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.Status;
import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.GraphServiceHealth;

import java.util.Collection;

public class ThriftGetHealth extends ThriftOp {
	int accountsChecked = 0;
	int accountsOK = 0;
	Long meanResponseTime = 0L;
	Long maxResponseTime = 0L;
	Long errors = 0L;
	Long timeouts = 0L;
	int totalOps = 0;

	public ThriftGetHealth(Context context) {
		super(context);
	}
	
	public ThriftGetHealth compute(Collection<ThriftOpOutcome> ops, int accountsChecked, int accountsOK) {
		ThriftGetHealth tgh = new ThriftGetHealth(context);
		tgh.accountsOK = accountsOK; 
		tgh.accountsChecked = accountsChecked;
		tgh.totalOps = ops.size();
		if(tgh.totalOps > 0) {
			// Integer division truncates the mean: outcomes of 3, 4 and 4 ms give 11/3 = 3 ms. The
			// totalOps > 0 guard prevents division by zero and keeps getAsLong from failing on an
			// empty stream.
			tgh.meanResponseTime = ops.stream().mapToLong(too -> too.processingTime).sum()/tgh.totalOps;
			tgh.maxResponseTime = ops.stream().mapToLong(too -> too.processingTime).max().getAsLong();
			tgh.errors = ops.stream().filter(too -> too.error).count();
			tgh.timeouts = ops.stream().filter(too -> too.timeout).count();
		}
		
		tgh.completed = true;
		return tgh;
	}
	
	boolean allAccountsDown() {
		return accountsChecked > 0 && accountsOK == 0;
	}
	
	boolean tooManyErrors() {
		// Needs more than 10 ops, with over 90% of them errors or timeouts. With 20 ops, 19 bad
		// ones trip it (19 > 18) but 18 do not.
		return totalOps > 10 && errors + timeouts > .9*totalOps;
	}

	public GraphServiceHealth graphServiceHealth() {
		return new GraphServiceHealth(errors.intValue(),timeouts.intValue(), totalOps-errors.intValue()-timeouts.intValue(),
				meanResponseTime, accountsOK, accountsChecked);
	}

	public String summary() {
		return String.format("Failure rate %d/%d, Timeout rate %d/%d, mean response %d ms, slowest response %d, %d of %d accounts active",
				errors, totalOps, timeouts, totalOps, meanResponseTime, maxResponseTime, accountsOK, accountsChecked);
	}
	
	public Health health() {
		Status status = Status.ERROR;
		String message = "Health check message was not handled";
		// An instance that never went through compute stays uncompleted and reports ERROR with the
		// default message.
		if(completed) {
			if(allAccountsDown() || tooManyErrors()) {
				status = Status.ERROR;
			}
			else {
				status = Status.HEALTHY;
			}
			message = summary();
			
		}
		return new Health(status, message);
	}

	@Override
	protected void op(Worker w) throws Exception {
	}

}
