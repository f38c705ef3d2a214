package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.OpiDeStateMachine;
import eu.elnerex.mapi.opi.de.payment.Request;

/**
 * Aborts the running OPI DE flow over its connection. The device requests on that connection stay
 * with the running flow. A refused abort is reported as ABORT_ERROR.
 */
public class AbortStateMachine extends OpiDeStateMachine {

    public AbortStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
        failureError = MAPIError.ABORT_ERROR;
    }

    public void abort(TerminalDelegate delegate) {
        terminalDelegate = delegate;
        runFlow();
    }

    @Override
    protected State requestState() {
        return State.START_ABORT;
    }

    @Override
    protected Request request() {
        return CardServiceRequest.abort(workstationId, SocketMode.SINGLE, terminal);
    }

    @Override
    protected boolean sharesConnection() {
        return true;
    }

    @Override
    protected boolean acceptsDeviceRequests() {
        return false;
    }
}
