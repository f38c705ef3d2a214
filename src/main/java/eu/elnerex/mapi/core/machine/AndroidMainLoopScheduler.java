package eu.elnerex.mapi.core.machine;

/**
 * Runs delegate callbacks meant for the main loop. On the JVM there is no main loop, so each task
 * runs at once on the calling thread.
 */
public final class AndroidMainLoopScheduler {

    private static final AndroidMainLoopScheduler INSTANCE = new AndroidMainLoopScheduler();

    private AndroidMainLoopScheduler() {}

    public static AndroidMainLoopScheduler instance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
