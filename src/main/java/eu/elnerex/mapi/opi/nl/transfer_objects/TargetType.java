package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

/**
 * Where a menu service request is shown: on the terminal itself or by the POS.
 */
public enum TargetType {
    LOCAL("Local"),
    EXTERN("Extern");

    private final String value;

    TargetType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the wire spelling exactly and case-sensitively. Null or unknown text gives
     * an empty Optional.
     */
    public static Optional<TargetType> findByValue(String value) {
        for (TargetType item : values()) {
            if (item.value().equals(value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
