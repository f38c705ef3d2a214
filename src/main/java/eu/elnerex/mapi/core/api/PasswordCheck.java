package eu.elnerex.mapi.core.api;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The outcome of a password check on the terminal.
 */
@Getter
@Accessors(fluent = true)
public enum PasswordCheck {
    SUCCESS("Success"),
    FAILURE("Failure"),
    UNKNOWN("Unknown");

    private final String value;

    PasswordCheck(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives UNKNOWN. */
    public static PasswordCheck findByValue(String value) {
        for (PasswordCheck item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return UNKNOWN;
    }
}
