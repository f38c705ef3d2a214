package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiDialect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Makes the connection for each flow. Only one connection at a time can listen on a terminal's
 * channel-1 port, so a dual-socket connection whose channels are no longer both up is closed when
 * the next one for that terminal is made. The registry is shared by every instance.
 */
public class ConnectionManager {

    public enum ChannelSelector {
        BOTH_CHANNELS,
        CHANNEL_0_ONLY
    }

    private static final Map<String, OpiConnectionManager> dualSocketConnections = new ConcurrentHashMap<>();

    public OpiConnectionManager getConnectionManager(ErrorDelegate errorDelegate, ExternalTerminal terminal,
                                                     ExecutorService executorService, OpiDialect opiDialect) {
        return getConnectionManager(errorDelegate, terminal, executorService, opiDialect, ChannelSelector.BOTH_CHANNELS);
    }

    /** A cloud-connected terminal always gets the dual-socket manager, which then uses neither socket. */
    public OpiConnectionManager getConnectionManager(ErrorDelegate errorDelegate, ExternalTerminal terminal,
                                                     ExecutorService executorService, OpiDialect opiDialect,
                                                     ChannelSelector channelSelector) {
        if (channelSelector == ChannelSelector.CHANNEL_0_ONLY && terminal.communicationDelegate() == null) {
            return new SingleSocketTerminal(errorDelegate, terminal, executorService);
        }
        OpiConnectionManager connection = new DualSocketTerminal(errorDelegate, terminal, executorService);
        if (terminal.communicationDelegate() == null) {
            OpiConnectionManager previous = dualSocketConnections.put(terminal.ipAddress() + ":" + terminal.compatibilityPort(), connection);
            if (previous != null && !previous.isConnected()) {
                previous.close();
            }
        }
        return connection;
    }
}
