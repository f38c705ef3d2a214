package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.GetSetupStatusRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.SetupTerminalRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;

/**
 * Control and support methods to manage a payment terminal.
 * <p>
 * Every operation throws {@link UnsupportedOperationException} unless an implementation
 * overrides it.
 */
public interface TerminalApi {

    /**
     * Abort the running operation on the terminal
     */
    default void abort(boolean isSilent, ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // Throws unless the implementation overrides abort. Overriding abortOnNewConnection alone
        // does not make this method work.
        unsupported();
    }

    /**
     * Same as {@link #abort(boolean, ExternalTerminal, TerminalDelegate)}, but the abort is sent
     * on a new connection.
     */
    default void abortOnNewConnection(boolean isSilent, ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // This does not fall back to abort(), so each abort variant must be overridden separately.
        unsupported();
    }

    /**
     * Activate the terminal
     */
    default void activateTerminal(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Get a list of card circuits that are configured on the terminal
     */
    default void cardCircuits(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Get the status of a payment terminal
     *
     * @param terminal         pair terminal
     * @param terminalDelegate callback
     */
    @Deprecated(since = "1.32", forRemoval = true)
    default void status(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // This does not forward to getStatus(). An implementation that overrides only getStatus
        // still throws here.
        unsupported();
    }

    /**
     * Get the status of a payment terminal
     *
     * @param terminal         payment terminal pair details
     * @param terminalDelegate callback
     */
    default void getStatus(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Log in on the terminal
     */
    default void login(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Perform a terminal administration operation
     */
    default void terminalAdministrationOperation(ExternalTerminal terminal,
                                                 TerminalAdministrationRequest terminalAdministrationRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Request the terminal to repeat its last message
     */
    default void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Request the terminal to repeat its last service message
     */
    default void repeatLastServiceMessage(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Reprint the ticket of the last transaction
     */
    @Deprecated
    default void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // This does not delegate to retrieveLastTicket(), so it stays unsupported unless
        // overridden itself.
        unsupported();
    }

    /**
     * Retrieve the last ticket
     */
    default void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // The two retrieveLastTicket overloads are independent. Overriding one leaves the other
        // throwing.
        unsupported();
    }

    /**
     * Retrieve the last ticket
     *
     * @param terminal                  pair terminal
     * @param retrieveLastTicketRequest criteria for the ticket to retrieve
     * @param terminalDelegate          callback
     */
    default void retrieveLastTicket(ExternalTerminal terminal,
                                    RetrieveLastTicketRequest retrieveLastTicketRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Try to read the MIFARE UID
     */
    default void readMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        // Results come through a TokenDelegate rather than the TerminalDelegate used by the other
        // operations.
        unsupported();
    }

    /**
     * Request an overview of the transactions
     */
    default void transactionOverview(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Close the current period
     */
    default void periodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Perform a partial period closing
     *
     * @param terminal         payment terminal pair details
     * @param terminalDelegate callback
     */
    default void partialPeriodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Reprint the ticket of the period closing
     *
     * @param terminal         payment terminal pair details
     * @param terminalDelegate callback
     */
    default void ticketReprintPeriodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Recover a sales transaction
     *
     * @param terminal         pair terminal
     * @param paymentRequestId reference of the payment request to recover
     * @param terminalDelegate callback
     */
    @Deprecated(since = "1.36", forRemoval = true)
    default void recoverPayment(ExternalTerminal terminal, String paymentRequestId,
                                TerminalDelegate terminalDelegate) {
        // This does not forward to the RecoverPaymentRequest overload. Each overload needs its own
        // override to work.
        unsupported();
    }

    /**
     * Recover a sales transaction
     *
     * @param terminal              pair terminal
     * @param recoverPaymentRequest request parameters
     * @param terminalDelegate      callback
     */
    default void recoverPayment(ExternalTerminal terminal, RecoverPaymentRequest recoverPaymentRequest,
                                TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Retrieve any open pre-auths on the terminal
     *
     * @param terminal         pair terminal
     * @param terminalDelegate callback
     */
    default void retrieveOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Start up the terminal
     */
    default void startup(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Execute the cron jobs of the terminal
     */
    default void elmeExecuteCronJobs(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Suspend the payment terminal
     */
    default void suspend(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Send an online agent request to the terminal
     */
    default void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest onlineAgentRequest,
                             TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Detect a card on the terminal
     */
    default void cardDetection(ExternalTerminal terminal, CardDetectionRequest cardDetectionRequest,
                               TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Show the given display request on the terminal
     */
    @Deprecated
    default void showDisplay(ExternalTerminal terminal, DisplayRequest displayRequest,
                             TerminalDelegate terminalDelegate) {
        // This is deprecated without replacement in this interface, and it still throws unless
        // overridden.
        unsupported();
    }

    /**
     * Show the sales of the given type
     */
    default void showSales(ExternalTerminal terminal, SalesType salesType, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Set up the terminal
     */
    default void setupTerminal(ExternalTerminal terminal, SetupTerminalRequest setupTerminalRequest,
                               TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Get the status of a terminal setup
     */
    default void getSetupStatus(ExternalTerminal terminal, GetSetupStatusRequest getSetupStatusRequest,
                                TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Shared by every default method. Because it is static, implementations cannot change it. An
     * operation that is not overridden fails at call time, and its delegate is never called back.
     */
    static void unsupported() {
        // The exception message comes from MAPIError.UNSUPPORTED, so every unsupported operation
        // reports the same text.
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }
}
