/*
 * Declares the DE-only administration operations. Each takes the target terminal and returns
 * nothing, with outcomes delivered later through a delegate. Every method reports through a
 * TerminalDelegate except cardReaderStatus.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The administration operations that only the OPI DE dialect offers, on top of every TerminalApi
 * operation.
 */
public interface OpiDEApi extends TerminalApi {

    /**
     * Unlike a plain reconciliation, this variant also closes the period on the terminal.
     */
    void reconciliationWithClosure(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    void initialisation(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /** Asks the terminal to contact its terminal management system and run the named job. */
    void callTMS(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String jobName);

    /**
     * Result has passwordCheck and passwordLevel fields whose enums map unknown wire text to
     * UNKNOWN.
     */
    void checkPassword(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /** @deprecated use {@link #resetToFactorySettings(ExternalTerminal, TerminalDelegate)} */
    @Deprecated
    void factoryReset(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /**
     * The replacement for the deprecated factoryReset, with the same parameters.
     */
    void resetToFactorySettings(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /**
     * The command text travels in the request. The Agent argument goes with it.
     */
    void terminalCommand(ExternalTerminal terminal, TerminalDelegate terminalDelegate,
                         TerminalCommandRequest terminalCommandRequest, Agent agent);

    /**
     * Each operation type is sent as the RequestType of the same name.
     */
    void terminalOperation(ExternalTerminal terminal, TerminalDelegate terminalDelegate,
                           TerminalOperationType terminalOperationType);

    /**
     * Each type carries its own RequestType and a description used in logs and thread names.
     */
    void terminalAdministrationOperation(ExternalTerminal terminal, TerminalDelegate terminalDelegate,
                                         TerminalAdministrationOperationType terminalAdministrationOperationType);

    /**
     * The only operation here that reports through a CardReaderStatusDelegate instead of a
     * TerminalDelegate.
     */
    void cardReaderStatus(ExternalTerminal terminal, CardReaderStatusDelegate cardReaderStatusDelegate);

    void oamServerApplications(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /**
     * Result has an elmeVersionInfo field of the matching type.
     */
    void elmeVersionInfo(ExternalTerminal terminal, TerminalDelegate terminalDelegate);
}
