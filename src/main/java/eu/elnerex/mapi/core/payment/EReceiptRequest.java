/*
 * Immutable holder of an e-receipt URL, its EReceiptUrlStatus and a reference, passed in that
 * order to the all-arguments constructor and read through fluent getters.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.payment.eReceipt.EReceiptUrlStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An e-receipt the terminal has made available.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class EReceiptRequest {
    private final String url;
    private final EReceiptUrlStatus status;
    private final String reference;
}
