package eu.elnerex.mapi.opi.core.terminal.client;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiService;

/**
 * Makes the client that connects to one terminal.
 */
public class TerminalClientFactory {

    public OpiService create(ExternalTerminal terminal, SocketFactory socketFactory) {
        return new TerminalClient(terminal, socketFactory);
    }
}
