/*
 * Severity of a logged line, from TRACE up to ERROR.
 */
package eu.elnerex.mapi.opi.nl.domain;

public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    ERROR
}
