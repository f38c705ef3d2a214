package eu.elnerex.mapi.core.terminal;

/**
 * Which sales a terminal lists.
 */
public enum SalesType {
    ALL,
    LAST
}
