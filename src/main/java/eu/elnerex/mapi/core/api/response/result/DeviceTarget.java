package eu.elnerex.mapi.core.api.response.result;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Where terminal output is meant to go. toString stays the constant name; value() is the wire
 * text.
 */
@Getter
@Accessors(fluent = true)
public enum DeviceTarget {
    PRINTER_RECEIPT("PrinterReceipt"),
    PRINTER("Printer"),
    JOURNAL_PRINTER("JournalPrinter"),
    E_JOURNAL("E-Journal"),
    E_RECEIPT_SERVER("EReceiptServer"),
    CASHIER_DISPLAY("CashierDisplay"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    CASHIER_KEYBOARD("CashierKeyboard"),
    AUDIO_OUTPUT("AudioOutput");

    private final String value;

    DeviceTarget(String value) {
        this.value = value;
    }
}
