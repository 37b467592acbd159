/*
 * Adapts a Scala Future to java.util.concurrent.Future by blocking in Await.result; the timeout
 * given at construction applies to the no-argument get.
 */
package com.calbetia.graph.messages;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.duration.FiniteDuration;

public class JavaFutureWrapper<V>
{
    long timeout;

    public JavaFutureWrapper(long timeoutMillis)
    {
        this.timeout = timeoutMillis;
    }
    
    public Future<V> toJava(scala.concurrent.Future<V> f)
    {
        // Cancellation is not supported: cancel always returns false and isCancelled is always
        // false, whatever the Scala future's state.
        return new Future<V>() {
            public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return f.isCompleted(); }
            public V get() throws InterruptedException, ExecutionException {
                try {
                    // Uses the wrapper's timeout in milliseconds; since get() may not throw
                    // TimeoutException, a timeout surfaces as InterruptedException.
                    return get(timeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    throw new InterruptedException("Java is insane, and believes it's possible to avoid timeouts");
                }
            }

            public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
            {
                try {
                    return Await.result(f, new FiniteDuration(timeout, unit));
                } catch (InterruptedException | TimeoutException | ExecutionException ie) {
                    throw ie;
                } catch (Exception e) {
                    throw new ExecutionException(e);
                }
            }
        };
    }
}
