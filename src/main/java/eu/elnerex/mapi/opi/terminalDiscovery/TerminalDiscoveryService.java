package eu.elnerex.mapi.opi.terminalDiscovery;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.List;

/**
 * Finds the terminals of one OPI dialect that answer on the local network.
 */
public interface TerminalDiscoveryService {

    /** Reports each of the given terminals that answers, then all of them. */
    void areTerminalsAvailable(List<ExternalTerminal> terminals, TerminalDiscoveryDelegate terminalDiscoveryDelegate);

    /** Probes loopback, and the local subnet unless onlySearchForLocalTerminal is set. */
    void automaticTerminalDiscovery(TerminalDiscoveryDelegate terminalDiscoveryDelegate, boolean onlySearchForLocalTerminal);

    void abortTerminalDiscovery();

    List<String> ipAddresses(boolean onlySearchForLocalTerminal);

    /** The port the dialect's terminals listen on. */
    int getPort();

    /** The port the POS listens on for the terminal's device requests. */
    int getCompatibilityPort();

    ExternalTerminal.TerminalType getTerminalType();

    /** Asks the terminal for its status and reports it through sendSuccess or sendError. */
    void terminalStatus(ExternalTerminal terminal);
}
