package eu.elnerex.mapi.core.api.response.result;

import java.util.Optional;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The state of a printer, as the POS reports it and the terminal echoes it.
 */
@Getter
@Accessors(fluent = true)
public enum PrinterStatusType {
    AVAILABLE("Available"),
    UNAVAILABLE("Unavailable"),
    PAPER_LOW("PaperLow"),
    PAPER_EMPTY("PaperEmpty");

    private final String value;

    PrinterStatusType(String value) {
        this.value = value;
    }

    /** Matches the wire value ignoring case. Null or unknown text gives an empty Optional. */
    public static Optional<PrinterStatusType> findByValue(String value) {
        for (PrinterStatusType item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
