/*
 * Starts the terminal's initialisation with a plain INITIALISATION service request. initialize
 * passes the delegate to the shared flow, which uses the REQUEST_INITIALISATION state and reports
 * failures as INITIALISATION_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.initialisation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Initialises the terminal with its host; the terminal may print on the way.
 */
public class InitialisationStateMachine extends OPIDEServiceRequestStateMachine {

    public InitialisationStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // No optional elements are needed; the terminal's workstation and language come from
        // ServiceRequest.of.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.INITIALISATION, terminal), State.REQUEST_INITIALISATION, MAPIError.INITIALISATION_ERROR);
    }

    public void initialize(TerminalDelegate delegate) {
        start(delegate);
    }
}
