package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

/**
 * The result of one output a device response reports.
 */
public enum OutResultType {
    SUCCESS("Success"),
    FAILURE("Failure"),
    TIMEOUT("Timeout");

    private final String value;

    OutResultType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the wire spelling exactly and case-sensitively. Null or unknown text gives
     * an empty Optional.
     */
    public static Optional<OutResultType> findByValue(String value) {
        for (OutResultType item : values()) {
            if (item.value().equals(value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
