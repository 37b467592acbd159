/*
 * Supervises one account's worker actors: it creates them as named children when it starts,
 * watches them, and tears them down on restart, stop or clear. Workers report their own restarts
 * with RESTARTING, and an ActorHealth window counts them. Once too many arrive too quickly, this
 * actor throws so that its parent restarts it, which kills and relaunches every worker through
 * preRestart and postRestart. STOP and CLEAR both send the parent a ShuttingDown message, so the
 * parent can drop the account.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorInitializationException;
import akka.actor.ActorKilledException;
import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Function;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.actors.linking.Linker;
import com.calbetia.graph.messages.AccountConfiguration;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.ShuttingDown;

import java.util.HashMap;
import java.util.Map;

import scala.Option;
import scala.concurrent.duration.Duration;

public class Account extends UntypedActor {

    private AccountContext account;
    protected Map<String, ActorRef> workers;
    protected String disabled; // space delimited
    protected final LoggingAdapter logger;
    /**
     * The defaults allow 3 restarts per 60 s window; the object is replaced on each restart of
     * this actor, so old counts do not carry over.
     */
    protected ActorHealth health = new ActorHealth(ActorHealth.generalRestartTime, ActorHealth.generalRestartCount);

    public Account(AccountConfiguration config) {
        workers = new HashMap<>();
        account = config.buildContext();
        disabled = GlobalConfiguration.get("DISABLED_SERVICES");
        logger = Logging.getLogger(getContext().system(), this);

        logger.info(String.format("Account %s initialized. Disabled services = %s", account.name, disabled));
    }

    public void preStart() throws Exception {
        launchWorkers();
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) throws Exception {
        // Replaces the default child handling: workers are stopped, unwatched and the map emptied,
        // so postRestart can relaunch from an empty map.
        killWorkers();
        postStop();

        //reset our health status because restarted through parent not self
        health = new ActorHealth(ActorHealth.generalRestartTime, ActorHealth.generalRestartCount);
    }

    @Override
    public void postRestart(Throwable reason) throws Exception {
        preStart();
    }

    public void postStop() { }



    protected void addWorker(Class clz, String path) {
        // Any path that appears in the DISABLED_SERVICES text is skipped; for example, "query
        // streamer" skips both query and streamer.
        if (disabled.contains(path)) {
            logger.info(String.format("ignoring disabled service %s", path));
            return;
        }
        logger.info(String.format("Starting service %s", path));
        assert WActor.class.isAssignableFrom(clz);
        // Each worker gets this account's context, and its actor name is the path, which is also
        // its key in workers.
        workers.put(path, getContext().actorOf(Props.create(clz, account), path));
    }

    protected void launchWorkers() {
        addWorker(GraphStateProvider.class, "graphProvider");
        addWorker(QueryForeman.class, "query");
        addWorker(GraphEditor.class, "graphEditor");
        addWorker(Linker.class, "links");
        addWorker(MetricsComputer.class, "analytics");
        addWorker(StreamForeman.class, "streamer");
        addWorker(ExcelImporterActor.class, "excelImporter");
        // Accounts whose name starts with "wtest" run without a user manager.
        if(!account.name.startsWith("wtest"))
            addWorker(UserManager.class, "userManager");

        workers.values().forEach((w) -> getContext().watch(w));
    }

    protected void killWorkers(){
        workers.values().forEach((w) -> {
            getContext().stop(w);
            context().unwatch(w);
        });
        workers.clear();
    }

    protected void restartWorkers(){
        // Workers are told to restart before onReceive throws; the throw itself leads the parent
        // to restart this actor.
        workers.values().forEach((ar) -> ar.tell(MessageEnum.RESTART, self()));
    }

    private void killSelf(String reason){
        getContext().parent().tell(new ShuttingDown(account.name, self().path().name(),reason,null), self());
        getContext().stop(self());
    }


    public void onReceive(Object message) throws Exception {
        if (message.equals(MessageEnum.RESTART)) {
            restartWorkers();
            throw new Exception("intentional death");
        } else if (message.equals(MessageEnum.RESTARTING)) {
            // Only RESTARTING from a child named in workers counts. With the defaults, restarts at
            // 0, 10, 20 and 30 s make the fourth one drop the 0 s entry; since 30 − 0 < 60 s, the
            // account becomes unhealthy and the throw has the parent restart it.
            if (workers.containsKey(sender().path().name())) { //only save restarts from our workers
                health.wasRestarted();
                if (!health.isHealthy()) {
                    logger.info("In bad state, restarting");
                    throw new Exception("Restart");
                }
            }
        } else if(message.equals(MessageEnum.STOP)) {
            killWorkers();

            killSelf("Stopping");

        }else if (message.equals(MessageEnum.CLEAR)) {
            // Unlike STOP, the parent is told first, then workers stop and the account storage is
            // cleared before this actor stops.
            getContext().parent().tell(new ShuttingDown(account.name, self().path().name(),"Clearing",null),self());
            killWorkers();
            account.storage().clear();
            getContext().stop(self());

        } else {
            unhandled(message);
        }
    }

    /**
     * Applied to each worker separately, with up to 10 restarts per minute: a failure in creation
     * stops the worker, any other exception restarts it, and non-exception throwables go to the
     * parent.
     */
    private static SupervisorStrategy strategy =
            new OneForOneStrategy(10, Duration.create("1 minute"), new Function<Throwable, SupervisorStrategy.Directive>() {
                @Override
                public SupervisorStrategy.Directive apply(Throwable t) {
                    if (t instanceof ActorInitializationException) {
                        return SupervisorStrategy.stop();
                    } else if (t instanceof ActorKilledException) {
                        return SupervisorStrategy.restart();
                    } else if (t instanceof Exception) {
                        return SupervisorStrategy.restart();
                    } else {
                        return SupervisorStrategy.escalate();
                    }
                }

            });

    public SupervisorStrategy supervisorStrategy(){
        return strategy;
    }

    public void logStatus(){
        LoggingAdapter logger = Logging.getLogger(getContext().system(), this);
        logger.info(String.format("Sending status logging messages for account %s", account.name));
        // Sends STATUS to every current worker and does not wait for answers.
        workers.values().forEach((w) -> w.tell(MessageEnum.STATUS, self()));
    }
}
