package eu.elnerex.mapi.core.payment.preAuthorisation;

/**
 * The setting a token is used in.
 */
public enum Environment {
    EVCHARGING("EVCharging"),
    PARKING("Parking");

    public final String value;

    Environment(String value) {
        this.value = value;
    }
}
