package eu.elnerex.mapi.core.api.request;

import lombok.Getter;

/**
 * What a card token is asked for.
 */
@Getter
public enum TokenPurpose {
    TRACKING("Tracking"),
    RECURRING("Recurring"),
    UNKNOWN("Unknown");

    private final String value;

    TokenPurpose(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives UNKNOWN. */
    public static TokenPurpose byValue(String value) {
        for (TokenPurpose tokenPurpose : values()) {
            if (tokenPurpose.value.equalsIgnoreCase(value)) {
                return tokenPurpose;
            }
        }
        return UNKNOWN;
    }
}
