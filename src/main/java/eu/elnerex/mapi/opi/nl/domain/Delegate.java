package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

import java.util.function.Consumer;

/**
 * What an OPI NL state machine tells the integrator: its result, receipts, output and the
 * questions that must be answered before the flow goes on.
 */
public interface Delegate extends TerminalOutputDelegate {

    void onResult(Result result);

    void onError(Error error);

    void askCustomerIdentification(Callback callback);

    void askMerchantSignature(Callback callback);

    void askCustomerSignature(Callback callback);

    void eReceipt(EReceiptRequest eReceiptRequest);

    void storeEJournal(String eJournal);

    void printJournalReceipt(PaymentReceipt paymentReceipt);

    void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt);

    void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt);

    void printDccOffer(PaymentReceipt paymentReceipt);

    /** The answer says whether the goods or services were delivered. */
    void onDeliverGoodsOrServices(Consumer<Boolean> deliveryCallback);
}
