/*
 * Reads a card through the shared OPI DE flow and reports the read card to a CardReadDelegate,
 * which also serves as the error and output delegate. The request is built from the
 * CardReadRequest, and receipt output from device requests is dropped.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;

/**
 * Reads a card without paying, on the terminal's shared connection so that a payment can follow
 * with the card read. The card's UID, when asked for and read, reaches the delegate before the
 * result.
 */
public class CardReadStateMachine extends OpiDeStateMachine {

    private final CardReadRequest cardReadRequest;
    /**
     * Set by readCard before the flow starts; every callback of the flow goes to it.
     */
    private CardReadDelegate delegate;

    public CardReadStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal, CardReadRequest cardReadRequest) {
        super(serializer, opiService, terminal);
        this.cardReadRequest = cardReadRequest;
    }

    public void readCard(CardReadDelegate delegate) {
        this.delegate = delegate;
        // The flow runs on the calling thread, so all delegate callbacks are made before readCard
        // returns.
        runFlow();
    }

    @Override
    protected State requestState() {
        return State.REQUEST_CARD_READ;
    }

    @Override
    protected Request request() {
        // The request carries the base class's workstationId, SocketMode.SINGLE, the terminal and
        // the card-read options.
        return CardServiceRequest.cardRead(workstationId, SocketMode.SINGLE, terminal, cardReadRequest);
    }

    @Override
    protected boolean sharesConnection() {
        // Returning true keeps runFlow from disconnecting when the read ends.
        return true;
    }

    @Override
    protected void onSuccess(PaymentResultConvertible response) {
        // The UID comes from the parsed card service response; it is null when the answer was read
        // as a service response.
        String cardUID = cardServiceResponse == null ? null : cardServiceResponse.cardUID();
        // The cardUID callback needs both the option and a UID; the result carries any UID read
        // regardless. Example: readMifareUID false and UID "04A1" read gives no cardUID call, but
        // the result holds "04A1".
        if (cardReadRequest.readMifareUID() && cardUID != null) {
            delegate.cardUID(cardUID);
        }
        delegate.onSuccess(CardReadResult.builder().state(response.overallResult()).cardCircuit(response.cardCircuit())
                .cardPAN(response.cardPAN()).cardUID(cardUID).build());
    }

    @Override
    protected void onFailure(PaymentResultConvertible response) {
        // A failed read reports only the overall result.
        delegate.onFailure(response.overallResult());
    }

    @Override
    protected ErrorDelegate errorDelegate() {
        return delegate;
    }

    @Override
    protected TerminalOutputDelegate outputDelegate() {
        return delegate;
    }

    /**
     * Receipt output is ignored while reading a card.
     */
    @Override
    protected void printReceipt(boolean customerReceipt, PaymentReceipt receipt) {
    }
}
