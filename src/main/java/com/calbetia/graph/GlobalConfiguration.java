/*
 * Resolves process-wide string settings in order of precedence: a value already in the shared
 * cache (from set or an earlier lookup), then the process environment, then the built-in defaults,
 * logging a warning whenever a default is used. get resolves one key on demand, while config
 * resolves every key that has a default and returns the shared concurrent map itself. The other
 * helpers read through these two to derive typed values: a boolean check, the actor system
 * configuration, the keyspace name and the storage configuration for the graph backend.
 */
package com.calbetia.graph;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.calbetia.graph.cassandra.ChangeLogAccountContext;
import com.calbetia.graph.messages.AccountConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;

public class GlobalConfiguration {
    // default configuration
    public static Map<String, String> defaultConfig = new HashMap<String,String>();

    // actual configuration - information so far
    private static volatile Map<String, String> config = new ConcurrentHashMap<String,String>();

    static {

        // default values
        defaultConfig.put("AKKA_LOG_LEVEL", "INFO");
        defaultConfig.put("ANALYTICS_INTERVAL", "7200");
        defaultConfig.put("ANALYTICS_URL", "");
        defaultConfig.put("API_HANDLERS", "user admin http publicHttp linkingDirectory");
        defaultConfig.put("CASSANDRA_HOST", "localhost");
        defaultConfig.put("CASSANDRA_PASS", "");
        // Values are strings even when numeric; cassandraConfiguration parses this one with
        // Integer.parseInt.
        defaultConfig.put("CASSANDRA_REPLICATION_FACTOR", "1");
        defaultConfig.put("CASSANDRA_USER", "");
        // CASS_DC may list several names separated by whitespace; it is read only when
        // CASS_STRATEGY is NETWORKTOPOLOGY.
        defaultConfig.put("CASS_DC", "us-east");
        defaultConfig.put("CASS_KEYSPACE_PREFIX", "wkgraph");
        defaultConfig.put("CASS_SSL_TRUSTSTORE_LOCATION", "");
        defaultConfig.put("CASS_SSL_TRUSTSTORE_PASSWORD", "");
        defaultConfig.put("CASS_STRATEGY", "SIMPLE");
        defaultConfig.put("CASS_USE_SSL", "false");
        defaultConfig.put("DISABLED_SERVICES", "");
        defaultConfig.put("ENABLE_CONSOLE_TELEMETRY", "false");
        defaultConfig.put("ENABLE_SOCKET_TELEMETRY", "true");
        defaultConfig.put("GRAPH_APP_URL", "http://localhost:9000");
        defaultConfig.put("MSG_URL", "nats://localhost:4222");
        defaultConfig.put("NUMBER_OF_OP_LISTENERS", "5");
        defaultConfig.put("OAUTH2_CERT", "");
        defaultConfig.put("OAUTH2_HOST", "http://localhost:8080");
        defaultConfig.put("OAUTH_CLIENT_ID", "your-oauth-client-id");
        defaultConfig.put("CORS_ALLOWED_ORIGINS", "*");
        defaultConfig.put("TELEMETRY_REPORTING_PERIOD_SEC", "60");
        defaultConfig.put("VALIDATE_GRAPH_STRUCTURE", "true");
        defaultConfig.put("WTEST_LONG_TIMEOUT", "");
    }

    /**
     * Actual and current configuration 
     */
    public static Map<String, String> config() {
        final Map<String, String> env = System.getenv();
        for (String key : defaultConfig.keySet()) {
            // Keys already cached are left alone, so values from set or an earlier get win over
            // the environment, and a key that falls back to its default warns on its first lookup
            // and is cached afterwards.
            if (config.containsKey(key)) {
                continue;
            }
            else if (env.containsKey(key)) {
                config.put(key, env.get(key));
            }
            else {
                ActorSystemContainer.logWarning("Configuration", String.format("USING DEFAULT VALUE %s FOR CONFIG VARIABLE %s", defaultConfig.get(key), key));
                config.put(key, defaultConfig.get(key));
            }
        }
        // The live shared map is returned, so later set calls are visible to whoever holds it;
        // keys without a default appear in it only if they were set or looked up with get.
        return config;
    }

    /**
     * Set/put a value
     */
    public static void set(String key, String value) {
        config.put(key, value);
    }

    /**
     * Get a single configuration value
     */
    public static String get(String key) {
        // did we compute before?
        if (config.containsKey(key)) {
            return config.get(key);
        }
        // read from environment and cache.
        String value = "";
        final Map<String, String> env = System.getenv();
        if (env.containsKey(key)) {
            value = env.get(key);
        }
        else if (defaultConfig.containsKey(key)) {
            ActorSystemContainer.logWarning("Configuration", String.format("USING DEFAULT VALUE %s FOR CONFIG VARIABLE %s", defaultConfig.get(key), key));
            value = defaultConfig.get(key);
        }
        config.put(key,value);
        return value;
    }

    /**
     * Helper to ask easily about a boolean config variable
     */
    public static boolean isTrue(String key) {
        // Goes through get, so the same precedence applies and a set value overrides the
        // environment.
        return TypeConversions.asBoolean(get(key));
    }

    /**
     * Helper for setting up akka on modules using configuration information
     */
    public static Config actorSystemConfig() {
        // The akka block sets only the log level from AKKA_LOG_LEVEL plus the SLF4J logger and
        // filter; ConfigFactory.load then adds system-property overrides above it and reference
        // defaults below it, and resolves the result.
        final Config config = ConfigFactory.parseString(
                String.format("akka { \n loglevel = \"%s\" \n loggers = [\"akka.event.slf4j.Slf4jLogger\"] \n logger-filter = \"akka.event.Slf4jLoggerFilter\" \n}", get("AKKA_LOG_LEVEL"))
        );
        return ConfigFactory.load(config);
    }

    /**
     * Reads a configuration value, or null if that fails
     */
    public static String getConfValue(String key) {
        try {
            // Null covers both a failure inside config and a key that config does not contain.
            return config().get(key);
        } catch(Exception e) {
            return null;
        }
    }

    public static AccountConfiguration accountConfiguration(String accountName) {
        Map<String, Object> options = new HashMap<>();
        // The one-argument form passes an empty mutable options map.
        return accountConfiguration(accountName, options);
    }

    public static AccountConfiguration accountConfiguration(String accountName, Map<String, Object> options) {
        // ChangeLogAccountContext::new is handed over as a constructor reference and is not called
        // here.
        return new AccountConfiguration(ChangeLogAccountContext::new, accountName, options);
    }

    public static String keyspaceName() {
        String region = "all";
        // The region part is fixed, so with the default prefix the name is wkgraph_N_all, where N
        // is API.dataModelVersion.
        return String.format("%s_%d_%s", get("CASS_KEYSPACE_PREFIX"), API.dataModelVersion, region);
    }

    /**
     * If you need cassandra options for a titan-like datastore / libraries (e.g. backports or alternative implementations)
     * you can fetch the cassandra configuration here. If your writing new code, you most likely want the accountContext (e.g. cassandraChanges)
     * @param account - account name, not used here
     */
    public static Configuration cassandraConfiguration(String account) {
        // config fills every defaulted key first, so the reads below get at least the default and
        // never null for these keys.
        Map<String,String> globals = GlobalConfiguration.config();

        final String username = globals.get("CASSANDRA_USER");
        final String password = globals.get("CASSANDRA_PASS");
        final String hostName = globals.get("CASSANDRA_HOST");
        String replicationFactor = globals.get("CASSANDRA_REPLICATION_FACTOR");
        String strategy = globals.get("CASS_STRATEGY");
        String keyspace = GlobalConfiguration.keyspaceName();

        // A non-numeric factor makes Integer.parseInt throw NumberFormatException; a value below
        // one, e.g. 0 or -2, is raised to 1.
        if (Integer.parseInt(replicationFactor) < 1) {
            replicationFactor = "1";
        }
        Configuration graphConfig = new MapConfiguration(new HashMap());
        graphConfig.setProperty("schema.default", "default");
        graphConfig.setProperty("storage.backend", "cassandra");
        graphConfig.setProperty("storage.hostname", hostName);
        graphConfig.setProperty("storage.cassandra.keyspace", keyspace);
        graphConfig.setProperty("storage.cassandra.replication-factor", replicationFactor);
        ArrayList<String> strategy_options = new ArrayList<>();

        // Only the exact string NETWORKTOPOLOGY sets a strategy class. Its options alternate data
        // center and factor, e.g. CASS_DC "us-east eu-west" with factor 3 gives [us-east, 3,
        // eu-west, 3]. Any other strategy sets only the replication factor and logs an empty
        // options list.
        if (strategy.equals("NETWORKTOPOLOGY")) {
            String[] datacenters = globals.get("CASS_DC").split("\\s+");
            for (String datacenter : datacenters) {
                strategy_options.add(datacenter);
                strategy_options.add(replicationFactor);
            }
            graphConfig.setProperty("storage.cassandra.replication-strategy-options", strategy_options);
            graphConfig.setProperty("storage.cassandra.replication-strategy-class", "org.apache.cassandra.locator.NetworkTopologyStrategy");
            ActorSystemContainer.logWarning("Configuration", String.format("KEYSPACE %s USING STRATEGY %s WITH REPLICATION OPTIONS %s", keyspace, strategy, strategy_options));
        } else {
            ActorSystemContainer.logWarning("Configuration", String.format("KEYSPACE %s USING STRATEGY %s WITH REPLICATION OPTIONS %s, REPLICATION FACTOR %s", keyspace, strategy, strategy_options, replicationFactor));
        }

        // if USE_SSL, then we will check for SSL User and PW
        if (TypeConversions.asBoolean(globals.get("CASS_USE_SSL"))) {
            String cassSSLLocation = globals.get("CASS_SSL_TRUSTSTORE_LOCATION");
            // first check the file location exists
            File trustStore = new File(cassSSLLocation);
            if (trustStore.exists()) {
                // now check passwords are populated (SSL truststore)
                String cassTrustStorePassword = globals.get("CASS_SSL_TRUSTSTORE_PASSWORD");
                if (cassTrustStorePassword.length() > 0) {
                    graphConfig.setProperty("storage.cassandra.ssl.enabled",true);
                    graphConfig.setProperty("storage.cassandra.ssl.truststore.location",cassSSLLocation);
                    graphConfig.setProperty("storage.cassandra.ssl.truststore.password",cassTrustStorePassword);
                } else {
                    throw new IllegalStateException(String.format("SSL : File %s exists but password is not set", cassSSLLocation));
                }
            } else {
                throw new IllegalStateException(String.format("SSL : File %s does not exist", cassSSLLocation));
            }
        }

        // When SSL is off the property was never set, so the logged status is null.
        ActorSystemContainer.logWarning("Configuration", String.format("SSL : Status : %s", graphConfig.getProperty("storage.cassandra.ssl.enabled")));

        // Credentials are added only when both user and password are non-empty; one alone is
        // ignored.
        if(username.length() > 0 && password.length() > 0) {
            graphConfig.setProperty("storage.username",username);
            graphConfig.setProperty("storage.password",password);
        }
        return graphConfig;
    }
}
