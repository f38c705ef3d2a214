/*
 * Passes a command to one terminal agent through an ONLINE_AGENT service request. The agent's
 * description becomes the ApplicationID attribute and the request's command becomes the Command
 * element. Both are read in the constructor, so the agent and the command request must be non-null
 * when the machine is built. Failures are reported as TERMINAL_ACTION_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.onlineAgent;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Hands a command to one of the terminal's agents; the agent names the application.
 */
public class TerminalCommandStateMachine extends OPIDEServiceRequestStateMachine {

    public TerminalCommandStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal, TerminalCommandRequest terminalCommandRequest, Agent agent) {
        // Both values are copied into the request now; later changes to the agent or command
        // request do not reach it.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.ONLINE_AGENT, terminal).applicationId(agent.description()).command(terminalCommandRequest.command()), State.REQUEST_ONLINE_AGENT, MAPIError.TERMINAL_ACTION_ERROR);
    }

    public void onlineAgent(TerminalDelegate delegate) {
        start(delegate);
    }
}
