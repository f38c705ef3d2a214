/*
 * Runs any terminal operation that needs only a bare service request of one request type. The type
 * is given directly, or is taken from an administration operation type through its requestType().
 * Both constructors build the same request, and terminalOperation runs it in the
 * REQUEST_TERMINAL_OPERATION state. Every failure is reported as TERMINAL_ACTION_ERROR, whatever
 * the operation.
 */
package eu.elnerex.mapi.opi.de.payment.administration.terminalOperation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Runs a terminal operation that is a plain service request of its request type.
 */
public class TerminalOperationStateMachine extends OPIDEServiceRequestStateMachine {

    public TerminalOperationStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal, RequestType requestType) {
        // The request type is not checked here; any type yields a service request with no optional
        // elements.
        super(serializer, opiService, terminal, ServiceRequest.of(requestType, terminal), State.REQUEST_TERMINAL_OPERATION, MAPIError.TERMINAL_ACTION_ERROR);
    }

    public TerminalOperationStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal,
                                         TerminalAdministrationOperationType terminalAdministrationOperationType) {
        // Maps the operation type to its request type and reuses the constructor above.
        this(serializer, opiService, terminal, terminalAdministrationOperationType.requestType());
    }

    public void terminalOperation(TerminalDelegate delegate) {
        start(delegate);
    }
}
