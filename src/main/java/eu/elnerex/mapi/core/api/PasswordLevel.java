package eu.elnerex.mapi.core.api;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The password level a terminal works at.
 */
@Getter
@Accessors(fluent = true)
public enum PasswordLevel {
    MERCHANT("Merchant"),
    SERVICE("Service"),
    UNKNOWN("Unknown");

    private final String value;

    PasswordLevel(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives UNKNOWN. */
    public static PasswordLevel findByValue(String value) {
        for (PasswordLevel item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return UNKNOWN;
    }
}
