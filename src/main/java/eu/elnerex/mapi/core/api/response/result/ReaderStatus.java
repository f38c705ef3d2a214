package eu.elnerex.mapi.core.api.response.result;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The state of one card reader.
 */
@Getter
@Accessors(fluent = true)
public enum ReaderStatus {
    AVAILABLE("Available"),
    UNAVAILABLE("Unavailable");

    private final String value;

    ReaderStatus(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static ReaderStatus findByValue(String value) {
        for (ReaderStatus item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
