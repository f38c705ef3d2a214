package eu.elnerex.mapi.opi.de.payment.administration.reconciliation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Runs a reconciliation of the given type; the result carries the terminal's totals and the
 * receipts are printed through the delegate.
 */
public class ReconciliationStateMachine extends OPIDEServiceRequestStateMachine {

    public ReconciliationStateMachine(XmlSerializer serializer, OpiService opiService, ReconciliationType reconciliationType, ExternalTerminal terminal) {
        super(serializer, opiService, terminal, ServiceRequest.of(reconciliationType.requestType(), terminal),
                State.REQUEST_RECONCILIATION, MAPIError.RECONCILIATION_FAILED);
    }

    public void reconciliate(TerminalDelegate delegate) {
        start(delegate);
    }
}
