package eu.elnerex.mapi.core.util;

import eu.elnerex.mapi.core.logging.MPALogging;

/**
 * Writes the transaction and terminal action log into the library's log. The abort flags are
 * added to every entry written after they are set.
 */
public final class ElkLogger {

    private static final ElkLogger INSTANCE = new ElkLogger();

    private volatile boolean abortByMerchant;
    private volatile boolean abortOnNewConnection;

    private ElkLogger() {}

    public static ElkLogger instance() {
        return INSTANCE;
    }

    public void log(LogRequest logRequest) {
        MPALogging.log(logRequest + " abortByMerchant=" + abortByMerchant
                + " abortOnNewConnection=" + abortOnNewConnection);
    }

    public void logException(Throwable throwable, String requestType) {
        MPALogging.log("Exception during " + requestType, throwable);
    }

    public void setAbortByMerchant(boolean abortByMerchant) {
        this.abortByMerchant = abortByMerchant;
    }

    public void setAbortOnNewConnection(boolean abortOnNewConnection) {
        this.abortOnNewConnection = abortOnNewConnection;
    }

    /** Logs any exception that no thread catches. */
    public void initDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, throwable) -> MPALogging.log("Uncaught exception in " + thread.getName(), throwable));
    }
}
