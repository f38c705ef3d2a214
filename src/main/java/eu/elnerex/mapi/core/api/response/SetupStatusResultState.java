package eu.elnerex.mapi.core.api.response;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The outcome of a finished terminal setup.
 */
@Getter
@Accessors(fluent = true)
public enum SetupStatusResultState {
    SUCCESS("Success"),
    FAILURE("Failure");

    private final String value;

    SetupStatusResultState(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static SetupStatusResultState findByValue(String value) {
        for (SetupStatusResultState item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
