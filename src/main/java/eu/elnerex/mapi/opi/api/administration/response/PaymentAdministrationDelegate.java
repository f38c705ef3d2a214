package eu.elnerex.mapi.opi.api.administration.response;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * Receives the outcome of an OPI administration operation; it is handed on as a TerminalDelegate.
 */
public interface PaymentAdministrationDelegate extends TerminalDelegate {
}
