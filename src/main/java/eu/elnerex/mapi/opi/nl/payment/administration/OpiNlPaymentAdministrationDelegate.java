package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * A terminal delegate for the OPI NL administration flows.
 */
public interface OpiNlPaymentAdministrationDelegate extends TerminalDelegate {
}
