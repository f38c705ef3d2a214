package eu.elnerex.mapi.core.api.response;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The state of the card in a tunnelled card slot.
 */
@Getter
@Accessors(fluent = true)
public enum CardStatus {
    INSERTED("Inserted"),
    REMOVED("Removed");

    private final String value;

    CardStatus(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static CardStatus findByValue(String value) {
        for (CardStatus item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
