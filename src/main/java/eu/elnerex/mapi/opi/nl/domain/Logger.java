package eu.elnerex.mapi.opi.nl.domain;

/**
 * Where a state machine writes its trace.
 */
public interface Logger {
    void log(LogLevel level, String text);
}
