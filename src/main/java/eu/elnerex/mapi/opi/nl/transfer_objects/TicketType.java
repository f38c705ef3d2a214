package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

/**
 * Which receipt a printer output carries.
 */
public enum TicketType {
    CUSTOMER_RECEIPT("CustomerReceipt"),
    MERCHANT_RECEIPT("MerchantReceipt"),
    DCC_OFFER("DCCOffer");

    private final String value;

    TicketType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the wire spelling exactly and case-sensitively. Null or unknown text gives
     * an empty Optional.
     */
    public static Optional<TicketType> findByValue(String value) {
        for (TicketType item : values()) {
            if (item.value().equals(value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
