package eu.elnerex.mapi.opi.terminalDiscovery;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.OpiDeTerminalDiscoveryService;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Discovery against the stand-in on 127.0.0.1 only; the subnet is never scanned. */
class TerminalDiscoveryTest {

    private final OpiDeTerminalDiscoveryService discovery = new OpiDeTerminalDiscoveryService();
    private final BlockingQueue<ExternalTerminal> found = new LinkedBlockingQueue<>();
    private final BlockingQueue<List<ExternalTerminal>> completed = new LinkedBlockingQueue<>();
    private final TerminalDiscoveryDelegate delegate = new TerminalDiscoveryDelegate() {
        public void onNextTerminal(ExternalTerminal terminal) {
            found.add(terminal);
        }

        public void onComplete(List<ExternalTerminal> terminals) {
            completed.add(terminals);
        }

        public void onError(Error error) {
        }
    };

    @Test
    void givenTerminalsAreCheckedAndOnlyTheAnsweringOnesReported() throws Exception {
        try (StandInTerminal standIn = new StandInTerminal("de", StandIn.freePort(), StandIn.freePort(), 20).start()) {
            ExternalTerminal answering = terminal(standIn.port());
            discovery.areTerminalsAvailable(List.of(answering, terminal(StandIn.freePort())), delegate);
            assertEquals(answering, found.poll(10, TimeUnit.SECONDS));
            assertEquals(List.of(answering), completed.poll(10, TimeUnit.SECONDS));
        }
        discovery.areTerminalsAvailable(List.of(), delegate);
        assertEquals(List.of(), completed.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void loopbackDiscoveryFindsTheTerminalOnTheDePortAndAnAbortCompletes() throws Exception {
        try (StandInTerminal standIn = new StandInTerminal("de", discovery.getPort(), StandIn.freePort(), 20).start()) {
            discovery.automaticTerminalDiscovery(delegate, true);
            ExternalTerminal terminal = found.poll(10, TimeUnit.SECONDS);
            assertEquals("127.0.0.1", terminal.ipAddress());
            assertEquals(discovery.getPort(), terminal.port());
            assertEquals(List.of(terminal), completed.poll(10, TimeUnit.SECONDS));

            discovery.abortTerminalDiscovery();
            assertTrue(completed.poll(1, TimeUnit.SECONDS).contains(terminal));
        }
    }

    private static ExternalTerminal terminal(int port) {
        return ExternalTerminal.builder().terminalType(ExternalTerminal.TerminalType.OPI_DE).ipAddress("127.0.0.1").port(port).build();
    }
}
