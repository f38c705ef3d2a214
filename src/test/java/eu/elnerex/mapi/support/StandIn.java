package eu.elnerex.mapi.support;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.stubs.StandInTerminal;

import java.io.IOException;
import java.net.ServerSocket;

/** Starts the stand-in terminal on free loopback ports and describes it as a terminal. */
public final class StandIn {

    private StandIn() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static ExternalTerminal.ExternalTerminalBuilder terminal(StandInTerminal standIn, int compatibilityPort,
                                                                 ExternalTerminal.TerminalType type) {
        return ExternalTerminal.builder().terminalType(type).ipAddress("127.0.0.1")
                .port(standIn.port()).compatibilityPort(compatibilityPort).workstationId("POS1");
    }
}
