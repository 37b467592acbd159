/*
 * Entry point of the graph server. It reads global configuration, optionally turns on console and
 * socket telemetry, then starts the actor system and the API servers.
 */
package com.calbetia.graph.apps;

import com.calbetia.appintelligence.telemetry.DefaultMetricRegistryProvider;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.ApiServers;
import com.calbetia.graph.GlobalConfiguration;

import java.util.Map;

public class WKGraphServer {
    // Starts the actor system and then the API servers; exits if startup fails.
    public static void main( String[] args ) throws Exception {
        Map<String, String> conf = GlobalConfiguration.config();

        // The period defaults to 60 seconds and is shared by both telemetry outputs. A non-numeric
        // value throws before anything is started.
        Integer reportingPeriod = Integer.valueOf(conf.getOrDefault("TELEMETRY_REPORTING_PERIOD_SEC", "60"));
        // Boolean.valueOf is true only for "true", ignoring case, so any other value leaves that
        // output off.
        if (Boolean.valueOf(conf.getOrDefault("ENABLE_CONSOLE_TELEMETRY", "false"))) {
            DefaultMetricRegistryProvider.INSTANCE.enableConsole(reportingPeriod);
        }

        if (Boolean.valueOf(conf.getOrDefault("ENABLE_SOCKET_TELEMETRY", "false"))) {
            DefaultMetricRegistryProvider.INSTANCE.enableTelemetry(reportingPeriod, "w-graph-server");
        }

        try {
            ActorSystemContainer.start();
        } catch (Exception e) {
            ActorSystemContainer.logError("Startup", e);
            ActorSystemContainer.stop();
            System.exit(1);
        }
        ApiServers.start();
    }
}
