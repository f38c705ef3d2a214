/*
 * Builds the OPI DE request that has the terminal reprint a ticket and runs it through the shared
 * service-request flow. The constructor keeps the caller's RetrieveLastTicketRequest, and
 * `request()` reads it only when the base class asks for the message. The base class gets
 * State.REQUEST_REPRINT_LAST_TICKET and MAPIError.REPRINT_LAST_TICKET_FAILED for this flow.
 */
package eu.elnerex.mapi.opi.de.payment.administration.ticket;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.Request;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Has the terminal print the ticket of the payment the request's STAN names, or of the last one;
 * the receipts reach the delegate.
 */
public class RetrieveLastTicketStateMachine extends OPIDEServiceRequestStateMachine {

    private final RetrieveLastTicketRequest retrieveLastTicketRequest;

    public RetrieveLastTicketStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal,
                                          RetrieveLastTicketRequest retrieveLastTicketRequest) {
        super(serializer, opiService, terminal, null, State.REQUEST_REPRINT_LAST_TICKET, MAPIError.REPRINT_LAST_TICKET_FAILED);
        this.retrieveLastTicketRequest = retrieveLastTicketRequest;
    }

    /**
     * Only hands the delegate to the base class's `start`, which drives the flow; the delegate
     * passed here is the one that hears the outcome and the receipts.
     */
    public void retrieveLastTicket(TerminalDelegate delegate) {
        start(delegate);
    }

    @Override
    protected Request request() {
        // Always single-socket mode, with the workstation id the base class holds and the stored
        // request.
        return CardServiceRequest.retrieveLastTicket(workstationId, SocketMode.SINGLE, terminal, retrieveLastTicketRequest);
    }
}
