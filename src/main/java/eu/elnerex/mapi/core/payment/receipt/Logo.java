package eu.elnerex.mapi.core.payment.receipt;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A logo to print on a receipt, as bitmap data.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class Logo {
    private final String name;
    private final String bitmapData;
    private final String bitmapHash;
}
