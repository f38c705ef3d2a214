/*
 * Sends a FACTORY_RESET service request and reports the outcome through the given delegate.
 * Failures are reported as FACTORY_RESET_FAILED. ResetToFactorySettingsStateMachine inherits all
 * of this unchanged.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Resets the terminal to its factory settings.
 */
public class FactoryResetStateMachine extends OPIDEServiceRequestStateMachine {

    public FactoryResetStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The request is built at construction, so its request id is fixed for the life of this
        // machine.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.FACTORY_RESET, terminal), State.REQUEST_FACTORY_RESET, MAPIError.FACTORY_RESET_FAILED);
    }

    public void factoryReset(TerminalDelegate delegate) {
        start(delegate);
    }
}
