package com.calbetia.graph;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.calbetia.graph.graph.Serializer;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.ThriftOpOutcome;
import com.calbetia.graph.thrift.GraphServiceError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Runs thrift ops synchronously through the op router actor, and reports each outcome to the
 * account monitor.
 */
public class ThriftSyncRouter
{
    // run an op with a specific timeout, falling back to the op's own maximum run time.
    static public <V extends ThriftOp> V run(V op, Long maxTimeMillis) throws GraphServiceError
    {
        // A null timeout falls back to the op's own maximumRunTimeMillis.
        if (maxTimeMillis == null) {
            maxTimeMillis = op.maximumRunTimeMillis;
        }

        ActorSystemContainer.logInfo("Thrift Sync Router", "Received op: " + op.describe());

        ThriftOp result = askOp(op, Duration.create(maxTimeMillis, TimeUnit.MILLISECONDS));
        V output = null;
        try {
            output = (V) result;
        } catch (ClassCastException e) {
            // this should _never_ happen.
            result.error = new GraphServiceError(false, ThriftErrorCodes.HANDLER_ERROR.ordinal(), "op returned a different op type: " + result.getClass().getName());
        }

        if (result.error != null) {
            ActorSystemContainer.logError(String.format("Thrift Sync Router. %s failed after %d ms", op.describe(), op.age()), result.error);
            // Timeouts are counted apart from other failures. Any exception in askOp arrives here
            // with the TIMEOUT code.
            if (result.error.code == ThriftErrorCodes.TIMEOUT.ordinal()) {
                tellMonitor(ThriftOpOutcome.timeout(result.age()));
            } else {
                tellMonitor(ThriftOpOutcome.fail(result.age()));
            }

            // This rethrows only after the outcome has been sent to the monitor, so every failure
            // is counted.
            throw result.error;
        }

        // The log shows the request op's age, while the monitor gets the result's age. These are
        // the same object only when askOp returned the request op.
        ActorSystemContainer.logInfo("Thrift Sync Router", String.format("%s succeeded in %d ms", op.describe(), op.age()));
        tellMonitor(ThriftOpOutcome.ok(result.age()));

        return output;
    }

    private static void tellMonitor(Object m)
    {
        ActorSystemContainer.accountMonitor.tell(m, ActorRef.noSender());
    }


    /**
     * asks the opRouter actor to run an op, and wait no longer than timeout.
     * we're using the akka "pattern" here to create a temporary member of the actor system, but this is basically
     * the same pattern as go channels and javascript promises.
     * will wait synchronously for the result to be ready
     * @param op the op to perform
     * @param timeout how long to wait for the op to finish
     * @return result The provided op, with its return next to it, or an error.
     */
    private static ThriftOp askOp(final ThriftOp op, final FiniteDuration timeout)
    {
        // this is analogous to awaiting a _promise_ . we're asking the opRouter actor to handle the op, and then wait for the result.
        // when it times out, we get a timeout exception back, instead of what we expect.

        Future<Object> future = Patterns.ask(ActorSystemContainer.opRouter, op, timeout.toMillis());
        // The ask and the wait share one timeout, so the wait cannot outlast the ask.
        try {
            return (ThriftOp) Await.result(future, timeout);
        } catch (Exception e) {
            op.error = new GraphServiceError(true, ThriftErrorCodes.TIMEOUT.ordinal(), "Call timed out");
            return op;
        }
    }


    /**
     * error map. send back an error to a browser should have: a status, a reason, and a message. This
     * function takes a thrift GraphServiceError and makes it an object to send back to the browser.
     * @param gse the error object to format
     * @return a map with the status, message, reason and, when set, the error location
     */

    static public Map<String, Object> errorMap(GraphServiceError gse)
    {
        Map<String, Object> out = new HashMap<>();
        // WAIT gets its own status so the browser can tell it apart from a hard error.
        out.put("status", gse.getCode() == ThriftErrorCodes.WAIT.ordinal() ? "wait" : "error");
        out.put("message", gse.getMessage());
        out.put("reason", reasonFor(gse.getCode()));
        if (gse.isSetLocation()) {
            // For WARG errors the location holds serialized syntax errors, which are decoded. If
            // decoding fails, the exception message is sent in its place.
            if (gse.code == ThriftErrorCodes.WARG.ordinal()) {
                try {
                    out.put("syntaxErrors", Serializer.deserializeProperty(gse.location.getBytes()));
                } catch (Exception e) {
                    out.put("syntaxErrors", e.getMessage());
                }
            } else {
                out.put("location", gse.location);
            }
        }
        return out;
    }

    /**
     * These literal codes match the ThriftErrorCodes ordinals compared elsewhere, so reordering
     * that enum changes the reason text. Code 0 and any unlisted code map to "unknown error type".
     */
    public static String reasonFor(int code) {
        switch (code) {
            case 1:
                return "timeout";
            case 2:
                return "unauthorized";
            case 3:
                return "bad request";
            case 4:
                return "unavailable";
            case 5:
                return "database error";
            case 6:
                return "structure violation";
            case 7:
                return "op handler error";
            case 8:
                return "wait";
            case 9:
                return "WargSyntaxException";
            default:
                return "unknown error type";
        }
    }
}
