/*
 * Sends a STARTUP service request to the terminal through the shared flow and reports the outcome
 * to the delegate. It runs in the SEND_STARTUP_MESSAGE state, and failures are reported as
 * PAYMENT_ADMINISTRATION_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.startup;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Tells the terminal that the POS has started.
 */
public class StartUpStateMachine extends OPIDEServiceRequestStateMachine {

    public StartUpStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The request carries only what ServiceRequest.of fills in.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.STARTUP, terminal), State.SEND_STARTUP_MESSAGE, MAPIError.PAYMENT_ADMINISTRATION_ERROR);
    }

    public void startup(TerminalDelegate delegate) {
        start(delegate);
    }
}
