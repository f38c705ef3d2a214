package eu.elnerex.mapi.core.api.response;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The card slot a tunnel command is sent to.
 */
@Getter
@Accessors(fluent = true)
public enum CardSlotNo {
    SLOT_1("1"),
    SLOT_2("2");

    private final String value;

    CardSlotNo(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static CardSlotNo findByValue(String value) {
        for (CardSlotNo item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
