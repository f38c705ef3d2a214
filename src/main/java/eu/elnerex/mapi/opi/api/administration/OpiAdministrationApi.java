package eu.elnerex.mapi.opi.api.administration;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;

/**
 * Administration over OPI, for callers that use the OPI delegate types, and the terminal menus.
 * Operations a dialect does not offer throw UnsupportedOperationException unless its service
 * overrides them.
 */
public interface OpiAdministrationApi {

    /** The terminal shows its own service menu. */
    default void startServiceMenu(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        TerminalApi.unsupported();
    }

    /** The terminal's menus, from the given path on, are shown by the POS through the delegate. */
    default void retrieveTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String terminalMenuItemPath) {
        TerminalApi.unsupported();
    }

    default void status(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void status(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void repeatLastPaymentResult(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void reprintLastTicket(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void reconciliationWithClosure(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void initialisation(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void startup(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }
}
