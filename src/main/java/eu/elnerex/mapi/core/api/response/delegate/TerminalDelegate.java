package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

/**
 * Receives the outcome of an administration operation, and the receipts and output the terminal
 * produces on the way. A failure arrives through onError, with the failed result attached.
 */
public interface TerminalDelegate extends ErrorDelegate, TerminalOutputDelegate, SignatureDelegate {

    void onPaymentAdministrationSuccess(PaymentAdministrationResult<?> result);

    default void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {}

    default void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {}

    default void printDccOffer(PaymentReceipt paymentReceipt) {}

    default void printJournalReceipt(PaymentReceipt paymentReceipt) {}

    default void storeEJournal(String journal) {}

    default void eReceipt(EReceiptRequest eReceiptRequest) {}
}
