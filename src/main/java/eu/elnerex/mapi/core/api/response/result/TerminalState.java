package eu.elnerex.mapi.core.api.response.result;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The state a terminal reports about itself.
 */
@Getter
@Accessors(fluent = true)
public enum TerminalState {
    AVAILABLE("Available"),
    BUSY("Busy"),
    UNAVAILABLE("Unavailable"),
    UNKNOWN("Unknown");

    private final String value;

    TerminalState(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives UNKNOWN. */
    public static TerminalState findByValue(String value) {
        for (TerminalState item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return UNKNOWN;
    }
}
