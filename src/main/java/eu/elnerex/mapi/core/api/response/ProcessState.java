package eu.elnerex.mapi.core.api.response;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * How far a terminal setup has got.
 */
@Getter
@Accessors(fluent = true)
public enum ProcessState {
    IN_PROGRESS("InProgress"),
    FINISHED("Finished");

    private final String value;

    ProcessState(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static ProcessState findByValue(String value) {
        for (ProcessState item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
