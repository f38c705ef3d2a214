/*
 * Requests the terminal's version information with a plain ELME_VERSION_INFO service request.
 * elmeVersionInfo hands the delegate to the shared flow, which runs in the ELME_VERSION_INFO state
 * and reports failures as PAYMENT_ADMINISTRATION_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Asks the terminal for its versions and security state, which the result carries.
 */
public class ElmeVersionInfoStateMachine extends OPIDEServiceRequestStateMachine {

    public ElmeVersionInfoStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The request type alone selects the answer; no optional element is set.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.ELME_VERSION_INFO, terminal), State.ELME_VERSION_INFO, MAPIError.PAYMENT_ADMINISTRATION_ERROR);
    }

    public void elmeVersionInfo(TerminalDelegate delegate) {
        start(delegate);
    }
}
