/*
 * Built through the Lombok builder; the text lines go to the receipt that the target names, and
 * each target carries its own wire description.
 */
package eu.elnerex.mapi.core.payment.receipt;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Extra lines the terminal prints on one of its receipts.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class AdditionalReceiptTextRequest {
    private List<String> text;
    private ReceiptDeviceTarget receiptDeviceTarget;

    @Getter
    @Accessors(fluent = true)
    public enum ReceiptDeviceTarget {
        /**
         * The customer receipt goes out as "PrinterReceipt", while the merchant receipt goes out
         * as plain "Printer".
         */
        CUSTOMER_RECEIPT("PrinterReceipt"),
        MERCHANT_RECEIPT("Printer");

        private final String description;

        ReceiptDeviceTarget(String description) {
            this.description = description;
        }
    }
}
