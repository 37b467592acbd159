/*
 * Builds and caches one driver Cluster per contact-point address and hands out two process-wide
 * sessions: a root session with no keyspace, used for keyspace DDL, and an account session bound
 * to the configured keyspace. getAccountSession needs the other pieces in a fixed order: it gets
 * the cluster, creates the keyspace through the root session, then connects, runs Schema.init and
 * prepares the statements that statements() returns. One lock guards cluster creation, session
 * setup and closing. Each getter checks its field first and takes the lock only while that field
 * is still null.
 */
package com.calbetia.graph.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.JdkSSLOptions;
import com.datastax.driver.core.Session;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.TypeConversions;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A simple factory for generating cassandra clusters
 */
public class ClusterProvider {

    /**
     * Keyed by the address passed to cluster(). close stores null under the key instead of
     * removing it, so a later cluster() call for that address builds a fresh Cluster.
     */
    private static final Map<String, Cluster> clusters = new HashMap<>();
    private static final Lock lock = new ReentrantLock();

    // these are singletons
    private static Session rootSession = null;
    /**
     * Set once by getAccountSession, together with statements. Until then, statements() returns
     * null.
     */
    private static Session accountSession = null;
    private static PreparedStatements statements;

    public static Cluster cluster(String ip,
            String username, String password) {
        Cluster cluster = clusters.get(ip);
        if (cluster == null) {
            try {
                lock.lock();
                // Re-read after taking the lock, because another thread may have built and stored
                // the cluster between the unlocked miss and lock().
                cluster = clusters.get(ip);
                if (cluster == null) {
                    Cluster.Builder builder = Cluster.builder()
                            .addContactPoint(ip);

                    // Credentials are attached only when username and password are both non-null
                    // and the password is non-empty. Otherwise the builder connects without
                    // authentication.
                    if (!(username == null || password == null || password.length() <= 0))
                        builder = builder.withCredentials(username, password);

                    // SSL is added only when the truststore file exists and its password is
                    // non-empty. If building the context throws, the error is logged and no
                    // cluster is built, rather than one without SSL.
                    if (TypeConversions.asBoolean(GlobalConfiguration.get("CASS_USE_SSL"))) {
                        String trustStoreLocation = GlobalConfiguration.get("CASS_SSL_TRUSTSTORE_LOCATION");
                        File trustStore = new File(trustStoreLocation);
                        String trustStorePassword = GlobalConfiguration.get("CASS_SSL_TRUSTSTORE_PASSWORD");
                        if (trustStore.exists() && trustStorePassword.length() > 0) {
                            try {
                                SSLContext sslcontext = getSSLContext(trustStoreLocation, trustStorePassword);
                                // The handshake is limited to these two suites, so the server must
                                // offer one of them.
                                String cipherSuites[] = {
                                        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA"
                                };
                                builder = builder.withSSL(JdkSSLOptions.builder().withSSLContext(sslcontext).withCipherSuites(cipherSuites).build());
                            } catch (Exception e) {
                                // SSL is enabled but there was a configuration error
                                ActorSystemContainer.logError("Datastax Cluster Provider: SSL context configuration error : ", e);
                                throw new IllegalStateException("SSL is enabled but its context cannot be built", e);
                            }
                        }
                    }

                    cluster = builder.build();
                    clusters.put(ip, cluster);
                }
            } finally {
                lock.unlock();
            }
        }

        return cluster;
    }

    public static Session getAccountSession(String ip, String username, String password) {
        if (accountSession == null) {
            String keyspace = GlobalConfiguration.keyspaceName();
            Cluster cluster = cluster(ip, username, password);
            // Example: keyspace graph with CASS_STRATEGY simple and replication factor 3 gives
            // CREATE KEYSPACE IF NOT EXISTS graph WITH REPLICATION = {'class':'SimpleStrategy',
            // 'replication_factor':'3'} AND durable_writes = true;. This runs outside the lock, so
            // concurrent first callers may each run it, and IF NOT EXISTS keeps the repeats from
            // failing.
            String createCmd = "CREATE KEYSPACE IF NOT EXISTS "+keyspace+keyspaceConfig(GlobalConfiguration.config())+";";
            getRootSession(ip, username, password).execute(createCmd);
            try {
                lock.lock();
                if (accountSession == null) {
                    cluster = clusters.get(ip);
                    accountSession = cluster.connect(keyspace);
                    // Tables and indexes must exist before PreparedStatements is built, since
                    // preparing a statement against a missing table fails on the server.
                    Schema.init(accountSession);
                    statements = new PreparedStatements(accountSession);
                }
            } finally {
                lock.unlock();
            }
        }
        return accountSession;
    }

    public static PreparedStatements statements(){
        return statements;
    }

    /**
     * Builds the WITH clause appended after the keyspace name. For NetworkTopologyStrategy,
     * CASS_DC is split on whitespace and each datacenter gets the same factor: CASS_DC "dc1 dc2"
     * with factor 3 yields 'dc1':'3', 'dc2':'3'. Other strategies get a single replication_factor
     * entry.
     */
    public static String keyspaceConfig(Map<String, String> globals){
        String strategy = strategyName( globals.get("CASS_STRATEGY"));
        String RF = globals.get("CASSANDRA_REPLICATION_FACTOR");
        String replication;
        if (strategy.equals("NetworkTopologyStrategy")){
            List<String> dcs = new ArrayList<>();
            String[] datacenters = globals.get("CASS_DC").split("\\s+");
            for ( String datacenter: datacenters ){
                dcs.add(String.format("'%s':'%s'", datacenter, RF));

            }
            replication = String.join(", ", dcs);
        } else{
            replication = String.format("'replication_factor':'%s'", RF);
        }
        return String.format(" WITH REPLICATION = {'class':'%s', %s} AND durable_writes = true", strategy, replication);
    }

    /**
     * Matching ignores case. Any key other than simple, networktopology or local falls back to
     * NetworkTopologyStrategy.
     */
    public static String strategyName(String strategyKey) {
        switch (strategyKey.toLowerCase()) {
            case "simple":
                return "SimpleStrategy";
            case "networktopology":
                return "NetworkTopologyStrategy";
            case "local":
                return "LocalStrategy";
            default:
                return "NetworkTopologyStrategy";
        }
    }

    /**
     * This session has no keyspace selected, so it can run CREATE KEYSPACE before the keyspace
     * exists.
     */
    public static Session getRootSession(String ip, String username, String password) {

        if (rootSession == null) {
            Cluster cluster = cluster(ip, username, password);
            try {
                lock.lock();
                cluster = clusters.get(ip);
                rootSession = cluster.connect();
            } finally {
                lock.unlock();
            }
        }
        return rootSession;
    }

    public static void close(String ip) {
        Cluster cluster = clusters.get(ip);
        if (cluster != null) {
            try {
                lock.lock();
                cluster.close();
                clusters.put(ip, null);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Entries already set to null by an earlier close are passed over by the null check in close.
     */
    public static void closeAll() {
        for (String ip : clusters.keySet()) {
            close(ip);
        }
    }

    /**
     * Loads the file as a JKS truststore and builds trust managers from it. No key managers are
     * given, so the client checks the server's certificate but presents none of its own.
     */
    private static SSLContext getSSLContext(String truststorePath, String truststorePassword)
            throws Exception {
        FileInputStream tsf = new FileInputStream(truststorePath);
        SSLContext ctx = SSLContext.getInstance("SSL");
        KeyStore ts = KeyStore.getInstance("JKS");
        ts.load(tsf, truststorePassword.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
        return ctx;
    }
}
