package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Result;

import java.util.concurrent.ExecutorService;

/**
 * Hands what an administration state machine reports to the POS's terminal delegate. A successful
 * result arrives as onPaymentAdministrationSuccess; any other, or one that names an error, as
 * onError with the failed PaymentAdministrationResult attached. S is the type of that result's
 * payload.
 */
public class OpiPaymentAdministrationDelegate<S> extends ForwardingDelegate<TerminalDelegate> {

    public OpiPaymentAdministrationDelegate(TerminalDelegate delegate, ExecutorService executorService) {
        super(delegate, executorService);
    }

    /**
     * Handed on through the executor, so it arrives once the state machine has stopped and its flow
     * has let go of the payment flag and the connection.
     */
    @Override
    public void onResult(Result result) {
        ConvertibleResultWrapper response = new ConvertibleResultWrapper(result);
        if (result.error() == null && ResultState.SUCCESS.equals(response.overallResult())) {
            executorService.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.<S>success(response)));
        } else {
            executorService.execute(() -> delegate.onError(new Error(result.error() != null ? result.error() : MAPIError.PAYMENT_ADMINISTRATION_ERROR, PaymentAdministrationResult.<S>failure(response))));
        }
    }

    @Override
    public void eReceipt(EReceiptRequest eReceiptRequest) {
        delegate.eReceipt(eReceiptRequest);
    }

    @Override
    public void storeEJournal(String eJournal) {
        delegate.storeEJournal(eJournal);
    }

    @Override
    public void printJournalReceipt(PaymentReceipt paymentReceipt) {
        delegate.printJournalReceipt(paymentReceipt);
    }

    @Override
    public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
        delegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
        delegate.printCustomerReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printDccOffer(PaymentReceipt paymentReceipt) {
        delegate.printDccOffer(paymentReceipt);
    }
}
