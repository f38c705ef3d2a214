/*
 * Runs every task synchronously on the caller's thread, so the futures that
 * AbstractExecutorService's submit and invoke methods return are already done when they return.
 * Shutting down only sets a flag, and both isShutdown and isTerminated report that flag, because
 * no task can ever be left pending.
 */
package eu.elnerex.mapi.opi.nl.payment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task at once on the thread that submits it.
 */
public class SameThreadExecutorService extends AbstractExecutorService {

    /**
     * Volatile, so a shutdown set on one thread is seen by the status checks on any other thread.
     */
    private volatile boolean shutdown;

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        // Nothing is ever queued, so there is never a task to hand back.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // No task outlives its execute call, so there is nothing to wait for.
        return true;
    }
}
