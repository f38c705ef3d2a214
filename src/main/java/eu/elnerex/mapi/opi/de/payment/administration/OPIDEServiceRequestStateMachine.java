package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.OpiDeStateMachine;
import eu.elnerex.mapi.opi.de.payment.Request;

/**
 * Sends one OPI DE service request on a connection of its own and reports the terminal's response
 * to the delegate. The administration flows that need nothing more are this machine with their
 * own request, state and failure error.
 */
public class OPIDEServiceRequestStateMachine extends OpiDeStateMachine {

    private final Request request;
    private final State requestState;

    public OPIDEServiceRequestStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal, Request request) {
        this(serializer, opiService, terminal, request, State.SEND_SERVICE_REQUEST, MAPIError.PAYMENT_ADMINISTRATION_ERROR);
    }

    protected OPIDEServiceRequestStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal,
                                              Request request, State requestState, MAPIError failureError) {
        super(serializer, opiService, terminal);
        this.request = request;
        this.requestState = requestState;
        this.failureError = failureError;
    }

    public void start(TerminalDelegate delegate) {
        terminalDelegate = delegate;
        runFlow();
    }

    @Override
    protected State requestState() {
        return requestState;
    }

    @Override
    protected Request request() {
        return request;
    }
}
