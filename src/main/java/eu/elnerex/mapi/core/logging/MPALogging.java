package eu.elnerex.mapi.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging under the logger name "mapi".
 */
public final class MPALogging {

    private static final Logger LOGGER = Logger.getLogger("mapi");

    private MPALogging() {}

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void log(String message, Throwable throwable) {
        LOGGER.log(Level.WARNING, message, throwable);
    }
}
