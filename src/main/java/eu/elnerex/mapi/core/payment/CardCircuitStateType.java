package eu.elnerex.mapi.core.payment;

/**
 * Whether the listed card circuits are the only ones accepted or the ones refused.
 */
public enum CardCircuitStateType {
    ACCEPTED,
    REJECTED
}
