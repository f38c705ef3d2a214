/*
 * Logs the POS in to the terminal with a plain LOGIN service request. The entry point is named
 * status, and it runs the shared flow in the REQUEST_LOGIN state. Failures are reported as
 * TERMINAL_LOGIN_FAILED.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Logs the POS in to the terminal; the result carries the terminal id.
 */
public class LoginStateMachine extends OPIDEServiceRequestStateMachine {

    public LoginStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The request is created here, once per machine.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.LOGIN, terminal), State.REQUEST_LOGIN, MAPIError.TERMINAL_LOGIN_FAILED);
    }

    public void status(TerminalDelegate delegate) {
        start(delegate);
    }
}
