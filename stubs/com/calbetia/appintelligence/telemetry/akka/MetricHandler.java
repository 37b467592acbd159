// Stand-in for the telemetry library's metric actor (outside code that no registry serves): it
// logs each metric it is sent.
package com.calbetia.appintelligence.telemetry.akka;

import akka.actor.UntypedActor;
import akka.event.Logging;

public class MetricHandler extends UntypedActor {
    @Override
    public void onReceive(Object metric) {
        Logging.getLogger(getContext().system(), this).info("metric {}", metric);
    }
}
