/*
 * Queries the card reader with a STATUS_QUERY service request. It extends OpiDeStateMachine
 * directly because its caller holds a CardReaderStatusDelegate, not a TerminalDelegate.
 * cardReaderStatus stores the delegate before runFlow, because the success, failure and error
 * hooks all read that field. Success passes on only the response's card reading state, and failure
 * always uses CARD_READER_STATUS_FAILED.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.OpiDeStateMachine;
import eu.elnerex.mapi.opi.de.payment.Request;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;

/**
 * Asks the terminal for the state of its card reader, which reaches the delegate as the terminal
 * reports it.
 */
public class CardReaderStatusStateMachine extends OpiDeStateMachine {

    /**
     * Serves both as the result receiver and as the error delegate; it is null until
     * cardReaderStatus is called.
     */
    private CardReaderStatusDelegate delegate;

    public CardReaderStatusStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    public void cardReaderStatus(CardReaderStatusDelegate delegate) {
        this.delegate = delegate;
        runFlow();
    }

    @Override
    protected State requestState() {
        return State.REQUEST_CARD_READER_STATUS;
    }

    @Override
    protected Request request() {
        // Built on each call, so every run gets a new request id.
        return ServiceRequest.of(RequestType.STATUS_QUERY, terminal);
    }

    @Override
    protected void onSuccess(PaymentResultConvertible response) {
        // Only the card reading state goes to the delegate; the rest of the response is dropped.
        delegate.onCardReaderStatus(response.cardReadingState());
    }

    @Override
    protected void onFailure(PaymentResultConvertible response) {
        // The whole response is kept in the failure result next to the fixed error code.
        delegate.onError(new Error(MAPIError.CARD_READER_STATUS_FAILED, PaymentAdministrationResult.failure(response)));
    }

    @Override
    protected ErrorDelegate errorDelegate() {
        // The same delegate receives errors, so one object handles every outcome.
        return delegate;
    }

    @Override
    protected TerminalOutputDelegate outputDelegate() {
        // This machine supplies no output delegate.
        return null;
    }
}
