/*
 * Lists the output devices a text can target, each tied to its exact XML text, and maps that text
 * back to a constant.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

public enum OutDeviceTargetType {
    CASHIER_DISPLAY("CashierDisplay"),
    PRINTER("Printer"),
    JOURNAL_PRINTER("JournalPrinter"),
    E_JOURNAL("E-Journal"),
    DELIVERY_BOX("DeliveryBox"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    AUDIO_OUTPUT("AudioOutput");

    private final String value;

    OutDeviceTargetType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order with a case-sensitive equals, so null or unmatched
     * text such as "printer" gives an empty Optional.
     */
    public static Optional<OutDeviceTargetType> findByValue(String value) {
        for (OutDeviceTargetType item : values()) {
            if (item.value().equals(value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
