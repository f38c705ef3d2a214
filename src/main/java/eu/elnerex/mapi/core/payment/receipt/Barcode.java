package eu.elnerex.mapi.core.payment.receipt;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A barcode to print on a receipt, as bitmap data.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class Barcode {
    private final String barcodeType;
    private final String barcodeNr;
    private final String bitmapData;
    private final String bitmapHash;
}
