package eu.elnerex.mapi.core.terminal;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Language of terminal texts, as an ISO 639-1 code.
 */
@Getter
@Accessors(fluent = true)
public enum LanguageCode {
    NL("nl"),
    EN("en"),
    DE("de"),
    FR("fr");

    private final String value;

    LanguageCode(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static LanguageCode fromValue(String value) {
        for (LanguageCode item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
