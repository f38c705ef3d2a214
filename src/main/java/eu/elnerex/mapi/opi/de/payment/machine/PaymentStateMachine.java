/*
 * Picks the card service request for a payment, stores it with the delegate, and then runs the
 * shared OPI DE flow. That flow fetches the stored request through `request()` and reports back
 * through the overridden hooks. Every start method sets `delegate` and `request` before `runFlow`,
 * so the hooks and `request()` see the payment just started. The one PaymentDelegate serves as
 * error delegate, output delegate and receipt printer. `stopPayment` is the only path that acts
 * from outside a running flow.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.OpiDeStateMachine;
import eu.elnerex.mapi.opi.de.payment.Request;

/**
 * One OPI DE payment on the terminal's shared connection: the card service request that the
 * payment's type asks for, receipts and output through the delegate, then onPaymentSuccess for an
 * approved payment, or onError with PAYMENT_ERROR and the PaymentResult for any other outcome.
 */
public class PaymentStateMachine extends OpiDeStateMachine {

    /**
     * Replaced by each start call; every callback of the flow goes here.
     */
    private PaymentDelegate delegate;
    /**
     * What `request()` returns to the base flow; it is set before `runFlow` so the flow never
     * reads the previous payment's request.
     */
    private CardServiceRequest request;

    public PaymentStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    /** A payment of the payment's type; a sale with a card circuit is limited to that circuit. */
    public void startPayment(Payment payment, CardCircuit cardCircuit, PaymentDelegate delegate, SocketMode socketMode) {
        this.delegate = delegate;
        // The switch expression must cover every payment type. Only SALE uses `cardCircuit`: with
        // a circuit it builds a circuit-limited request, and without one (null) it builds a plain
        // sale with false as the direct-start flag. For example, a REFUND passed together with a
        // circuit ignores that circuit.
        request = switch (payment.type()) {
            case SALE -> cardCircuit != null
                    ? CardServiceRequest.cardCircuit(payment, cardCircuit, workstationId, socketMode, terminal)
                    : CardServiceRequest.sale(payment, workstationId, false, socketMode, terminal);
            case REFUND -> CardServiceRequest.refund(payment, workstationId, socketMode, terminal);
            case VOID -> CardServiceRequest.reversal(payment, workstationId, socketMode, terminal);
            case PREAUTHORIZATION -> CardServiceRequest.preauthorization(payment, workstationId, socketMode, terminal);
            case EXTENDED_PREAUTHORIZATION -> CardServiceRequest.extendedPreauthorization(payment, workstationId, socketMode, terminal);
            case FINANCIAL_ADVICE -> CardServiceRequest.financialAdvice(payment, workstationId, socketMode, terminal);
            case EXTENDED_FINANCIAL_ADVICE -> CardServiceRequest.extendedFinancialAdvice(payment, workstationId, socketMode, terminal);
            case AUTHORISATION_BY_VOICE -> CardServiceRequest.authorisationByVoice(payment, workstationId, socketMode, terminal);
            case GIFT_CARD_BALANCE -> CardServiceRequest.giftCardBalance(payment, workstationId, socketMode, terminal);
            case GIFT_CARD_ACTIVATION -> CardServiceRequest.giftCardActivation(payment, workstationId, socketMode, terminal);
        };
        // Runs only after `request` is assigned, because the flow reads it through `request()`.
        runFlow();
    }

    /** An account verification. */
    public void startPayment(Payment payment, PaymentDelegate delegate) {
        this.delegate = delegate;
        // Unlike the typed overload, this one ignores any socket mode and always uses SINGLE.
        request = CardServiceRequest.accountVerification(payment, workstationId, SocketMode.SINGLE, terminal);
        runFlow();
    }

    /** A sale with the card the terminal has just read. */
    public void directlyStartPayment(Payment payment, PaymentDelegate delegate) {
        this.delegate = delegate;
        // The true flag is the only difference from the sale that `startPayment` builds, which
        // passes false.
        request = CardServiceRequest.sale(payment, workstationId, true, SocketMode.SINGLE, terminal);
        runFlow();
    }

    /** Stops waiting for the terminal; the delegate hears PAYMENT_ERROR. */
    public void stopPayment() {
        // The error is set before disconnecting, so when the waiting flow wakes it reports
        // PAYMENT_ERROR rather than a connection error.
        error = MAPIError.PAYMENT_ERROR;
        opiService.disconnect();
        // The latch is null when nothing has started waiting; counting it down releases the thread
        // blocked on it.
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    protected State requestState() {
        return State.REQUEST_PAYMENT;
    }

    @Override
    protected Request request() {
        return request;
    }

    @Override
    protected boolean sharesConnection() {
        // True, so payments use the terminal's shared connection.
        return true;
    }

    @Override
    protected void onSuccess(PaymentResultConvertible response) {
        // Reached for an approved outcome; the response is converted into a success PaymentResult.
        delegate.onPaymentSuccess(PaymentResult.success(response));
    }

    @Override
    protected void onFailure(PaymentResultConvertible response) {
        // Every non-approved outcome is reported as PAYMENT_ERROR, with the failed PaymentResult
        // attached for detail.
        delegate.onError(new Error(MAPIError.PAYMENT_ERROR, PaymentResult.failure(response)));
    }

    @Override
    protected ErrorDelegate errorDelegate() {
        return delegate;
    }

    @Override
    protected TerminalOutputDelegate outputDelegate() {
        return delegate;
    }

    @Override
    protected void printReceipt(boolean customerReceipt, PaymentReceipt receipt) {
        // The flag picks between the customer and the merchant copy; both go to the same delegate.
        if (customerReceipt) {
            delegate.printCustomerReceiptAndSignature(receipt);
        } else {
            delegate.printMerchantReceiptAndSignature(receipt);
        }
    }
}
