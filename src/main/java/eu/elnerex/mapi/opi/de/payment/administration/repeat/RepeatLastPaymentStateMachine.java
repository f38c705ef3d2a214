/*
 * Asks the terminal to repeat its last payment message. Unlike its siblings, this machine passes
 * no request to the parent and builds it in request(), from the machine's current workstationId.
 * Both outcomes wrap the response as a previous payment result. Success is tagged
 * REPEAT_LAST_MESSAGE, and failure is reported as REPEAT_LAST_PAYMENT_FAILED.
 */
package eu.elnerex.mapi.opi.de.payment.administration.repeat;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.Request;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Asks the terminal to repeat its last payment message. The result's payload is the last payment's
 * PaymentResult, with that payment's request id and state.
 */
public class RepeatLastPaymentStateMachine extends OPIDEServiceRequestStateMachine {

    public RepeatLastPaymentStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The null request is never returned, because request() is overridden below.
        super(serializer, opiService, terminal, null, State.REQUEST_REPEAT_LAST_PAYMENT, MAPIError.REPEAT_LAST_PAYMENT_FAILED);
    }

    public void repeatLastPayment(TerminalDelegate delegate) {
        start(delegate);
    }

    @Override
    protected Request request() {
        // Built on each call, so it uses the workstationId in effect when the flow asks for the
        // request. The socket mode is always SINGLE.
        return CardServiceRequest.repeatLastMessage(workstationId, SocketMode.SINGLE, terminal);
    }

    @Override
    protected void onSuccess(PaymentResultConvertible response) {
        // Reports the repeated response as the earlier payment's result, not as a new payment.
        terminalDelegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(PaymentResult.previousPaymentSuccess(response), RequestType.REPEAT_LAST_MESSAGE));
    }

    @Override
    protected void onFailure(PaymentResultConvertible response) {
        // failureError is the REPEAT_LAST_PAYMENT_FAILED passed to the parent constructor.
        terminalDelegate.onError(new Error(failureError, PaymentAdministrationResult.failure(PaymentResult.previousPaymentFailure(response))));
    }
}
