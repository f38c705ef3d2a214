package eu.elnerex.mapi.opi.core;

/**
 * The dialect of OPI a connection speaks.
 */
public enum OpiDialect {
    OPI_NL,
    OPI_DE
}
