package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;

/**
 * Gives the OPI DE flows their connections.
 */
public interface OpiServiceFactory {

    /** A new connection. */
    OpiService forTerminal(ExternalTerminal terminal, SocketFactory socketFactory);

    /** The one connection kept for this terminal, so that an abort talks over a running payment's connection. */
    OpiService forTerminalCached(ExternalTerminal terminal, SocketFactory socketFactory);
}
