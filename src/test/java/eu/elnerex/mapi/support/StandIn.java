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

    /** Waits until no flow thread of the OPI DE services ("[Thread: ...]") is left running. */
    public static void awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("[Thread: ") && t.isAlive())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("A flow is still running");
            }
            Thread.sleep(10);
        }
    }

    public static ExternalTerminal.ExternalTerminalBuilder terminal(StandInTerminal standIn, int compatibilityPort,
                                                                 ExternalTerminal.TerminalType type) {
        return ExternalTerminal.builder().terminalType(type).ipAddress("127.0.0.1")
                .port(standIn.port()).compatibilityPort(compatibilityPort).workstationId("POS1");
    }
}
