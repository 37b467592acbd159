/*
 * Holds one process-wide Akka actor system and static references to its top-level actors, with
 * static helpers to start, stop, restart and clear accounts, list active accounts, ask actors
 * synchronously, and log. prestart creates the system if needed and creates the core actors once,
 * guarded by the running flag. start asks the account manager for its account list, keeps the
 * sox-enabled entries, and sends one configuration per account to the account manager. stop
 * terminates the system and clears the flag, so a later start builds a fresh system; helpers that
 * use the actor references need start to have run first.
 */
package com.calbetia.graph;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.Inbox;
import akka.actor.Props;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.calbetia.appintelligence.analytics.AnalyticsConfig;
import com.calbetia.appintelligence.analytics.akka.AnalyticsClientActor;
import com.calbetia.appintelligence.telemetry.akka.MetricHandler;
import com.calbetia.graph.actors.APIForeman;
import com.calbetia.graph.actors.AccountManager;
import com.calbetia.graph.actors.AccountMonitor;
import com.calbetia.graph.actors.OpRouter;
import com.calbetia.graph.actors.Paths;
import com.calbetia.graph.actors.linking.ClientGateway;
import com.calbetia.graph.actors.messaging.Gateway;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.messages.AccountConfiguration;
import com.calbetia.graph.messages.ActiveAccounts;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.messaging_sdk.Options;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContextExecutor;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;
import scala.util.Try;

/**
 * Lifecycle manager for actor system and accounts
 */
public class ActorSystemContainer {

    /**
     * Null until init runs, and set back to null by stop.
     */
    protected static ActorSystem system;
    /**
     * Timeouts used across the class: shortTime bounds status asks, and longTime bounds the wait
     * for the account list.
     */
    public static FiniteDuration aMoment = Duration.create (500, TimeUnit.MILLISECONDS);

    public static FiniteDuration veryShortTime = Duration.apply(1, TimeUnit.SECONDS);
    public static FiniteDuration shortTime = Duration.create(6, TimeUnit.SECONDS);
    public static FiniteDuration longTime = Duration.create(60, TimeUnit.SECONDS);
    public static FiniteDuration extraLongTime = Duration.create(10, TimeUnit.MINUTES);
    public static FiniteDuration allDay = Duration.create(200000, TimeUnit.SECONDS);

    /**
     * These references are assigned by prestart and stay null before it runs.
     */
    public static ActorRef accountManager = null;
    public static ActorRef accountMonitor = null;
    public static ActorRef opRouter = null;

    /**
     * Stays null when telemetry is disabled; sendMetric checks for that.
     */
    public static ActorRef metricHandler = null;

    public static ActorRef messaging = null;

    /**
     * Stays null when analytics are disabled or ANALYTICS_URL is blank.
     */
    public static ActorRef analyticsReporter =null;

    public static ActorRef linking = null;

    /**
     * Null until init runs; the log helpers print to stdout while it is null.
     */
    protected static LoggingAdapter logger;

    public static ExecutionContextExecutor dispatcher() {
        return system.dispatcher();
    }

    /**
     * Set to true by prestart before the actors are created, and reset to false by stop.
     */
    public static boolean running = false;

    /**
     * Fire-and-forget; metrics are dropped when the handler does not exist.
     */
    public static void sendMetric(Object metric) {
        if(metricHandler != null) {
            metricHandler.tell(
                    metric,
                    ActorRef.noSender()
            );
        }
    }

    /**
     * Returns true only if the router already reports the account as active. Otherwise it may send
     * a configuration whose starting users hold only the given uid, and it still returns false,
     * because startup is asynchronous. activeAccounts returns an empty set on failure, so a failed
     * status call makes any account look inactive.
     */
    public static boolean requestAccount(String accountName, Long uid, boolean startIt) {
        Set<String> accounts = ActorSystemContainer.activeAccounts();
        if(accounts.contains(accountName)) {
            return true;
        }
        else {
            if(startIt) {
                Set<String> users = new HashSet<String>();
                users.add(uid.toString());
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("@startingUsers",users);
                AccountConfiguration account = GlobalConfiguration.accountConfiguration(accountName,params);
                accountManager.tell(account, ActorRef.noSender());
            }
            return false;
        }
    }

    /**
     * Resolving the selection uses a fixed 20 ms timeout regardless of the given timeout, and
     * throws if no actor resolves in that time. Await.result rethrows a failed or timed-out reply,
     * so when this method returns, the Try holds the successful reply.
     */
    public static Try<Object> ask(ActorSelection target, Object message, Timeout timeout) throws Exception {
        Timeout retryTimeout = new Timeout(20, TimeUnit.MILLISECONDS);
        Future<ActorRef> fRef = target.resolveOne(retryTimeout);
        ActorRef actorRef = Await.result(fRef, retryTimeout.duration());
        Future<Object> future = Patterns.ask(actorRef, message, timeout);
        Await.result(future, timeout.duration());
        return future.value().get();
    }

    /**
     * Blocks the calling thread until the reply arrives; it throws on timeout or if the reply is a
     * failure.
     */
    public static Object ask(ActorRef target, Object message, Timeout timeout) throws Exception {
        Future<Object> future = Patterns.ask(target, message, timeout);
        return Await.result(future, timeout.duration());
    }

    /**
     * Captures the full stack trace into a string by printing it to an in-memory buffer, then logs
     * the origin, message and trace together.
     */
    public static void logError(String origin, Exception e) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream howManyClassesDoesItTakeToStoreAString = new PrintStream(bs);
        e.printStackTrace(howManyClassesDoesItTakeToStoreAString);
        String stacktrace = new String(bs.toByteArray());
        String s = origin + ": " + e.getMessage() + "\n" + stacktrace;

        if(logger != null) {
            logger.error(s);
        }
        else {
            System.out.println(s);
        }
    }

    public static void logInfo(String origin, String message) {
        String s = origin + ": " + message;
        if(logger != null) {
            logger.info(s);
        }
        else {
            System.out.println(s);
        }
    }

    public static void logDebug(String origin, String message) {
        String s = origin + ": " + message;
        if(logger != null) {
            logger.debug(s);
        }
        else {
            System.out.println(s);
        }
    }

    public static void logWarning(String origin, String message) {
        String s = origin + ": " + message;
        if(logger != null) {
            logger.warning(s);
        }
        else {
            System.out.println(s);
        }
    }


    protected static void startAccount(AccountConfiguration account) throws Exception {
        accountManager.tell(account,ActorRef.noSender());
    }

    /**
     * Asks the router for STATUS, waiting up to shortTime (6 s), and expects an ActiveAccounts
     * whose map keys are account names. On a timeout or a reply of another type it logs and
     * returns an empty set, so callers cannot tell a failure from having no accounts.
     */
    public static Set<String> activeAccounts() {
        try {
            ActiveAccounts accounts = (ActiveAccounts)ActorSystemContainer.ask(opRouter, MessageEnum.STATUS,
                        new Timeout(ActorSystemContainer.shortTime));
            return accounts.accounts.keySet();
        }
        catch (Exception e) {
            logError("active accounts",e);
            return new HashSet<>();
        }
    }

    /**
     * Blocks up to longTime (60 s) for the account manager's reply. A timeout, or a reply that is
     * not a List, yields an empty list; list elements are not checked here.
     */
    public static List<Map<String,Object>> getBigSkyAccounts() {
        Inbox inbox = Inbox.create(system);
        accountManager.tell(MessageEnum.GET_ACCOUNTS,inbox.getRef());
        List<Map<String,Object>> accounts = null;
        try {
            accounts = (List<Map<String,Object>>)inbox.receive(longTime);
        }
        catch (Exception e) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }


    /**
     * Selection-based tells need no reply; if no actor exists at that path, the message goes to
     * dead letters.
     */
    public static void restartAccount(String accountName) {
        system.actorSelection(Paths.actorPath(accountName,"/"))
                .tell(MessageEnum.RESTART,ActorRef.noSender());
    }

    public static void restartWorker(String accountName, String uid) {
        // The wildcard selects every query actor named viewOf_<anything>_for_<uid>; for example,
        // uid "7" matches "viewOf_x_for_7".
        system.actorSelection(Paths.actorPath(accountName,"query/viewOf_*_for_" + uid))
                .tell(MessageEnum.RESTART,ActorRef.noSender());
    }

    public static void stopAccount(String accountName) {
        ActorSelection selection = system.actorSelection(Paths.actorPath(accountName, "/"));
        selection
                .tell(MessageEnum.STOP, ActorRef.noSender());
    }

    /**
     * Starts the account with uid 0 as its only starting user; does nothing if the account is
     * already active.
     */
    public static void startAccount(String accountName) {
        requestAccount(accountName, 0L, true);
    }

    public static void clearAccount(String accountName) {
        ActorSelection selection = system.actorSelection(Paths.actorPath(accountName, "/"));
        selection
                .tell(MessageEnum.CLEAR, ActorRef.noSender());
    }

    /**
     * Each call creates a new system named "wTitanActors" and replaces the static reference and
     * logger.
     */
    public static void init() {
        system = ActorSystem.create("wTitanActors", GlobalConfiguration.actorSystemConfig());
        logger = system.log();
    }

    private static void prestart() throws Exception {
        if(system == null) {
            init();
        }
        if(system.isTerminated()) {
            throw new Exception("Actor system is shutdown, so actors may not be started");
        }
        // This guard lets repeated start calls reuse the existing actors. The actor names below
        // are fixed, and Akka rejects a duplicate name within one system.
        if (running) {
            return;
        } else {
            running = true;
        }
        accountManager = system.actorOf(Props.create(AccountManager.class), "accounts");
        accountMonitor = system.actorOf(Props.create(AccountMonitor.class), "wkAccountMonitor");
        // The router takes the monitor and manager references as constructor arguments, so those
        // two must be created first.
        opRouter = system.actorOf(Props.create(OpRouter.class, accountMonitor, accountManager), "opRouter");


        // The same Options instance goes to the messaging gateway and to the API foreman.
        Options options = messagingOptions();

        messaging = system.actorOf(
                Props.create(Gateway.class, options),
                "messagingGateway"
        );

        // Services are disabled by substring match on DISABLED_SERVICES. The link gateway is still
        // created and receives the flag rather than being skipped.
        boolean disabledLinking = GlobalConfiguration.get("DISABLED_SERVICES").contains("links");
        linking = system.actorOf(
                Props.create(ClientGateway.class, disabledLinking),
                "linkGateway"
        );

        // Both gateways receive START right after they are created.
        linking.tell(Messages.Cmd.START, ActorRef.noSender());

        messaging.tell(Messages.Cmd.START, ActorRef.noSender());

        // Analytics stay off when disabled explicitly or when no URL is configured
        boolean disabledAnalytics = GlobalConfiguration.get("DISABLED_SERVICES").contains("analytics");
        if(disabledAnalytics){
            logger.info("AnalyticReporter is disabled because of DISABLED_SERIVCES");
        }else if(GlobalConfiguration.get("ANALYTICS_URL").equals("")) {
            disabledAnalytics = true;
            logger.info("AnalyticReporter is disabled because ANALYTICS_URL is blank.");
        }

        // When telemetry is disabled, metricHandler stays null and sendMetric drops metrics.
        boolean disableTelemetry = GlobalConfiguration.get("DISABLED_SERVICES").contains("metricHandler");

        if(!disabledAnalytics){
            // The analytics client is configured with authentication turned off.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig.Builder()
                    .setWAnalyticsURL(GlobalConfiguration.get("ANALYTICS_URL"))
                    .setRequireAuth(false)
                    .build();
            analyticsReporter = system.actorOf(
                    AnalyticsClientActor.props(analyticsConfig),
                    "analytics"
            );
        }

        if(!disableTelemetry) {
            metricHandler = system.actorOf(Props.create(MetricHandler.class), "metricHandler");
        }

        // The foreman reference is stored in ApiServers, whose start, stop and status polling all
        // send to it.
        ApiServers.apiForeman = system.actorOf(Props.create(APIForeman.class,options),"api");

        // Pauses 500 ms after creating the actors before returning.
        Thread.sleep(500);

    }

    public static Options messagingOptions() {
        return new Options(
                GlobalConfiguration.get("OAUTH_CLIENT_ID")
        );
    }

    /**
     * Requires the account manager to answer GET_ACCOUNTS; if it does not, the list is empty and
     * no accounts are started.
     */
    public static void start() throws Exception {
        prestart();

        List<Map<String, Object>> bigSkyAccounts = ActorSystemContainer.getBigSkyAccounts();

        // Keeps only entries whose sox_enabled is non-null and true, mapped to their id as a
        // string. For example, {id: 12, sox_enabled: true} gives "12", while false or a missing
        // flag drops the entry; a non-Boolean flag throws ClassCastException.
        List<String> bsA = bigSkyAccounts.stream()
                .filter(m -> m.get("sox_enabled") != null && (Boolean) m.get("sox_enabled"))
                .map(m -> m.get("id").toString())
                .collect(Collectors.toList());

        // Make accounts
        List<AccountConfiguration> accounts = bsA.stream()
                .map(m -> GlobalConfiguration.accountConfiguration(m.toString()))
                .collect(Collectors.toList());

        // The nested start calls prestart again, which returns at once because running is now
        // true.
        start(accounts);
    }

    /**
     * Sends each configuration in list order and returns without waiting for any account to come
     * up.
     */
    public static void start(List<AccountConfiguration> accounts) throws Exception {
        prestart();

        AccountConfiguration ac;
        for(ListIterator<AccountConfiguration> i = accounts.listIterator(); i.hasNext(); ) {
            ac = i.next();
            startAccount(ac);
        }
    }

    /**
     * accountsToStart is not passed to start(); its names are only polled for until they all
     * appear or timeout milliseconds pass.
     */
    public static void blockingStart(List<AccountConfiguration> accountsToStart, long timeout) throws Exception {
        ActorSystemContainer.start();
        long waitUntil = (new Date().getTime()) + timeout;
        Set<String> shouldStart = accountsToStart.stream()
                .map(ac -> ac.name)
                .collect(Collectors.toSet());
        Set<String> started = ActorSystemContainer.activeAccounts();
        // Polls every 100 ms, and each poll may itself wait up to 6 s. With timeout 1000, the loop
        // can therefore end well after one second before it throws.
        while(!started.containsAll(shouldStart)) {
            if((new Date().getTime()) > waitUntil) {
                // Copies started into a variable that is effectively final so the lambda below can
                // read it.
                Set<String> java8LambdaScopingIsStupid = new HashSet<>();
                java8LambdaScopingIsStupid.addAll(started);
                String missing = String.join(", ", shouldStart.stream()
                        .filter(s -> !java8LambdaScopingIsStupid.contains(s))
                        .collect(Collectors.toList())
                );
                throw new Exception("Not all accounts started. Missing: " + missing);
            }
            Thread.sleep(100);
            started = ActorSystemContainer.activeAccounts();
        }

    }

    /**
     * Terminating is asynchronous. The static actor references keep pointing at the old actors
     * until prestart replaces them.
     */
    public static void stop() {
        running = false;
        ActorSystemContainer.system.terminate();
        system = null;
    }
}
