package eu.elnerex.mapi.core.payment.eReceipt;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The terminal's numeric result for an e-receipt URL.
 */
@Getter
@Accessors(fluent = true)
public enum EReceiptUrlStatus {
    AVAILABLE("0"),
    NOT_AVAILABLE("1");

    private final String value;

    EReceiptUrlStatus(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives null. */
    public static EReceiptUrlStatus findByValue(String value) {
        for (EReceiptUrlStatus item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
