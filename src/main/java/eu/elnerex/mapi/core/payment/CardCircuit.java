package eu.elnerex.mapi.core.payment;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Card brands as the terminal names them. toString gives that name.
 */
@Getter
@Accessors(fluent = true)
public enum CardCircuit {
    MAESTRO("MAESTRO"),
    VPAY("VPAY"),
    VISA("VISA"),
    MASTERCARD("MASTERCARD"),
    AMEX("AMEX"),
    GIROCARD("GIROCARD"),
    UNKNOWN("UNKNOWN");

    private final String value;

    CardCircuit(String value) {
        this.value = value;
    }

    /** Matches the name ignoring case. Null or unknown text gives UNKNOWN. */
    public static CardCircuit from(String value) {
        for (CardCircuit cardCircuit : values()) {
            if (cardCircuit.value.equalsIgnoreCase(value)) {
                return cardCircuit;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
