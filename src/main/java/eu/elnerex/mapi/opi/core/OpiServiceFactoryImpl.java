/*
 * forTerminal builds a fresh OpiService through the terminal client factory on every call.
 * forTerminalCached keeps one service per address in a static map, so separate factory instances
 * still share the same connections.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes connections with a terminal client factory and keeps one per terminal address for the
 * cached ones. The cache is shared by every factory.
 */
public class OpiServiceFactoryImpl implements OpiServiceFactory {

    private static final Map<String, OpiService> CACHED = new ConcurrentHashMap<>();

    private final TerminalClientFactory terminalClientFactory;

    public OpiServiceFactoryImpl() {
        this(new TerminalClientFactory());
    }

    public OpiServiceFactoryImpl(TerminalClientFactory terminalClientFactory) {
        this.terminalClientFactory = terminalClientFactory;
    }

    @Override
    public OpiService forTerminal(ExternalTerminal terminal, SocketFactory socketFactory) {
        return terminalClientFactory.create(terminal, socketFactory);
    }

    @Override
    public OpiService forTerminalCached(ExternalTerminal terminal, SocketFactory socketFactory) {
        // The key is the IP address and port only: IP A with port 4100 gives "A:4100".
        // computeIfAbsent builds the entry once, using the first caller's terminal and socket
        // factory. Later callers with other settings for the same address get that same service.
        return CACHED.computeIfAbsent(terminal.ipAddress() + ":" + terminal.port(), key -> forTerminal(terminal, socketFactory));
    }
}
