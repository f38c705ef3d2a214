/*
 * Opens the terminal's service menu with a plain SERVICE_MENU service request. serviceMenu runs it
 * through the shared flow in the START_SERVICE_MENU state. Failures are reported as
 * OPENING_SERVICE_MENU_FAILED.
 */
package eu.elnerex.mapi.opi.de.payment.administration.serviceMenu;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Opens the terminal's own service menu.
 */
public class ServiceMenuStateMachine extends OPIDEServiceRequestStateMachine {

    public ServiceMenuStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The request and its id are created once, when the machine is built.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.SERVICE_MENU, terminal), State.START_SERVICE_MENU, MAPIError.OPENING_SERVICE_MENU_FAILED);
    }

    public void serviceMenu(TerminalDelegate delegate) {
        start(delegate);
    }
}
