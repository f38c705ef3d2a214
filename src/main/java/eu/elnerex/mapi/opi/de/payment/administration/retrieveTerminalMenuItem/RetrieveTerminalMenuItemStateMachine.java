/*
 * Fetches the terminal menu at a given path. menu stores the path and then starts the flow, and
 * the flow builds the request by calling request(), which reads that path. That order matters:
 * starting the flow without menu sends a null menu path. Failures are reported as
 * GETTING_MENU_FAILED.
 */
package eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.Request;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Asks the terminal for the menu at a path; its items reach the POS as terminal output.
 */
public class RetrieveTerminalMenuItemStateMachine extends OPIDEServiceRequestStateMachine {

    /**
     * Set by menu before each run and read only when the request is built.
     */
    private String terminalMenuItemPath;

    public RetrieveTerminalMenuItemStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // No request is passed up; request() builds it from the path.
        super(serializer, opiService, terminal, null, State.START_MENU, MAPIError.GETTING_MENU_FAILED);
    }

    public void menu(TerminalDelegate delegate, String terminalMenuItemPath) {
        this.terminalMenuItemPath = terminalMenuItemPath;
        start(delegate);
    }

    @Override
    protected Request request() {
        // Each call builds a new MENU request with a new request id and the current path.
        return ServiceRequest.of(RequestType.MENU, terminal).menuPath(terminalMenuItemPath);
    }
}
