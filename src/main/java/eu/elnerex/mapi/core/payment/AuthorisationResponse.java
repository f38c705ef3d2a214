/*
 * Immutable; the all-arguments constructor takes all fourteen values in declared order, so adding
 * or moving a field changes every call site.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The authorisation the terminal reports for a card transaction.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class AuthorisationResponse {
    private final String timestamp;
    private final String approvalCode;
    private final String maskedCardNumber;
    private final String acquirerBatch;
    private final String cardCircuit;
    /**
     * A primitive, so the caller must always supply a number; it cannot be null.
     */
    private final int receiptCopies;
    /**
     * Boxed, so these three flags may be null, unlike the two primitive suppress flags below,
     * which must be true or false.
     */
    private final Boolean requestCustomerSignature;
    private final Boolean requestMerchantSignature;
    private final Boolean requestCustomerIdentification;
    private final boolean suppressPrintVat;
    private final boolean suppressPrintAmount;
    private final String trxReferenceNumber;
    private final String token;
    private final String cardToken;
}
