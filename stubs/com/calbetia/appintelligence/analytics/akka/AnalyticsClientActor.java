// Stand-in for the analytics library's client actor (outside code that no registry serves): it
// sends nothing to the analytics service; it logs each event and puts it on the event stream.
package com.calbetia.appintelligence.analytics.akka;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;

import com.calbetia.appintelligence.analytics.AnalyticsConfig;

public class AnalyticsClientActor extends UntypedActor {
    private final AnalyticsConfig config;

    public AnalyticsClientActor(AnalyticsConfig config) {
        this.config = config;
    }

    public static Props props(AnalyticsConfig config) {
        return Props.create(AnalyticsClientActor.class, config);
    }

    @Override
    public void onReceive(Object event) {
        Logging.getLogger(getContext().system(), this).info("analytics for {}: {}", config.url, event);
        getContext().system().eventStream().publish(event);
    }
}
