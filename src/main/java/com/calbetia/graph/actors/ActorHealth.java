package com.calbetia.graph.actors;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Tracks failure times to decide whether an actor restarts too often.
 */
public class ActorHealth {

    public static long generalRestartTime = 60*1000L;
    public static int  generalRestartCount = 3;

    private long timeBetweenRestarts;
    private int maxRestartCount;

    private boolean healthy;

    //this is inefficient but this entire class is for supervision restarts which is not the norm
    //list of times of the last maxRestartCount failures which we can compare to timeBetweenRestarts
    //if there are fewer failures than restart count then we are healthy
    private Queue<Long> failures;

    public ActorHealth(long timeBetweenRestarts, int maxRestartCount){
        this(timeBetweenRestarts);
        this.maxRestartCount = maxRestartCount;
    }

    public ActorHealth(long timeBetweenRestarts){
        this.timeBetweenRestarts = timeBetweenRestarts;
        // -1 means no restarts are tolerated: the first one marks the actor unhealthy.
        this.maxRestartCount = -1;
        healthy = true;
        failures = new LinkedList<>();
    }

    /**
     * For example, with max 3 and 60000 ms, the fourth restart pops the first one. If the two are
     * less than 60 s apart, the actor becomes unhealthy. Nothing ever sets it back to healthy.
     */
    public void wasRestarted(){
        long currentTime = System.currentTimeMillis();
        failures.add(currentTime);

        if(maxRestartCount >0) {
            if (failures.size() > maxRestartCount) {
                Long firstFailInDuration = failures.poll();

                if (currentTime - firstFailInDuration < timeBetweenRestarts)
                    healthy = false;
            }
        }else{
            healthy = false; //no expectation on restart currently so if you restart than your unhealthy
        }
    }

    public boolean isHealthy(){
        return healthy;
    }

}
