package eu.elnerex.mapi.core.api.response.result;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * What a terminal asks the POS to do next.
 */
@Getter
@Accessors(fluent = true)
public enum TerminalAction {
    NONE("None"),
    RESTART("Restart");

    private final String value;

    TerminalAction(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static TerminalAction findByValue(String value) {
        for (TerminalAction item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
