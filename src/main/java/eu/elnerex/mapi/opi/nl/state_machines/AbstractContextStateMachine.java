package eu.elnerex.mapi.opi.nl.state_machines;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A state machine that keeps its data in a context and runs its states one at a time, in the order
 * they were requested.
 * <p>
 * nextState queues a state. Called from inside a running state, the state runs after the current
 * one and after those requested before it. Called from outside (a terminal message, a delegate
 * callback), it runs the queue to its end on the calling thread before it returns; callers on other
 * threads wait their turn. If a state throws, the states already queued still run and the first
 * exception is then rethrown to the caller.
 */
public abstract class AbstractContextStateMachine<
        STATE extends Enum<STATE>,
        S extends AbstractContextStateMachine<STATE, S, C>,
        C> {

    private final C context;
    private final Queue<STATE> states = new ArrayDeque<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Runnable> stopListeners = new CopyOnWriteArrayList<>();
    private boolean running;

    protected AbstractContextStateMachine(C context) {
        this.context = context;
    }

    public C context() {
        return context;
    }

    public abstract void start();

    protected abstract void handleState(STATE state);

    public void nextState(STATE state) {
        lock.lock();
        try {
            states.add(state);
            if (running) {
                return;
            }
            running = true;
            RuntimeException failure = null;
            try {
                for (STATE next = states.poll(); next != null; next = states.poll()) {
                    try {
                        handleState(next);
                    } catch (RuntimeException e) {
                        if (failure == null) {
                            failure = e;
                        }
                    }
                }
            } finally {
                running = false;
            }
            if (failure != null) {
                throw failure;
            }
        } finally {
            lock.unlock();
        }
    }

    /** Runs when the machine stops, in the order added. */
    public void addStopListener(Runnable listener) {
        stopListeners.add(listener);
    }

    protected void notifyStopped() {
        stopListeners.forEach(Runnable::run);
    }
}
