// Stand-in for the telemetry library's registry (outside code that no registry serves): it
// reports the process's memory and thread figures to standard output, and sends nothing anywhere.
package com.calbetia.appintelligence.telemetry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public enum DefaultMetricRegistryProvider {
    INSTANCE;

    private final ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "telemetry");
        t.setDaemon(true);
        return t;
    });

    public void enableConsole(Integer periodSec) {
        report("console", periodSec);
    }

    public void enableTelemetry(Integer periodSec, String service) {
        report(service, periodSec);
    }

    private void report(String name, Integer periodSec) {
        reporter.scheduleAtFixedRate(() -> System.out.printf("telemetry %s: heap used %d bytes, %d threads%n", name,
            Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(), Thread.activeCount()),
            periodSec, periodSec, TimeUnit.SECONDS);
    }
}
