package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

/**
 * Receives the outcome of a payment, and the receipts and output the terminal produces on the way.
 * A declined or aborted payment arrives through onError, with its PaymentResult attached.
 */
public interface PaymentDelegate extends ErrorDelegate, TerminalOutputDelegate, SignatureDelegate {

    void onPaymentSuccess(PaymentResult paymentResult);

    default void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {}

    default void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {}

    default void printDccOffer(PaymentReceipt paymentReceipt) {}

    default void printJournalReceipt(PaymentReceipt paymentReceipt) {}

    default void storeEJournal(String journal) {}

    default void eReceipt(EReceiptRequest eReceiptRequest) {}
}
