package eu.elnerex.mapi.core.payment;

/**
 * How an OPI DE request expects its device requests: on the same connection (SINGLE) or on the
 * second one (DUAL).
 */
public enum SocketMode {
    SINGLE,
    DUAL
}
