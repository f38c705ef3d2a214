package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.payment.receipt.Barcode;
import eu.elnerex.mapi.core.payment.receipt.Logo;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A receipt to print or store, with its optional logo and barcode.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class PaymentReceipt {
    private List<TextLine> formattedTextLines;
    private Logo logo;
    private Barcode barcode;
    private boolean printingRequired;
}
