/*
 * Checks OpiDeTerminalDiscoveryService against local StandInTerminal instances.
 * areTerminalsAvailable tests a given list of terminals, and automaticTerminalDiscovery finds one
 * on the service's own port over loopback. The delegate puts each callback into a blocking queue,
 * and the test polls those queues with timeouts. onNextTerminal pauses before recording, so
 * checking that every announced terminal appears before onComplete is a real test of the ordering.
 */
package eu.elnerex.mapi.opi.terminalDiscovery;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.OpiDeTerminalDiscoveryService;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Discovery against the stand-in on 127.0.0.1 only; the subnet is never scanned. */
class TerminalDiscoveryTest {

    private final OpiDeTerminalDiscoveryService discovery = new OpiDeTerminalDiscoveryService();
    /**
     * onNextTerminal fills this queue with one entry per announced terminal; completed gets one
     * list per onComplete.
     */
    private final BlockingQueue<ExternalTerminal> found = new LinkedBlockingQueue<>();
    private final BlockingQueue<List<ExternalTerminal>> completed = new LinkedBlockingQueue<>();
    /** The terminals announced by the time of each onComplete. */
    private final BlockingQueue<Set<ExternalTerminal>> announcedByCompletion = new LinkedBlockingQueue<>();
    private final TerminalDiscoveryDelegate delegate = new TerminalDiscoveryDelegate() {
        public void onNextTerminal(ExternalTerminal terminal) {
            // The POS takes a moment to show each terminal, so answers that come together overlap.
            LockSupport.parkNanos(200_000_000);
            found.add(terminal);
        }

        public void onComplete(List<ExternalTerminal> terminals) {
            // This takes a snapshot of found at completion time, so a terminal announced after
            // onComplete would be missing from the set.
            announcedByCompletion.add(Set.copyOf(found));
            completed.add(terminals);
        }

        public void onError(Error error) {
        }
    };

    @Test
    void givenTerminalsAreCheckedAndOnlyTheAnsweringOnesReportedOnce() throws Exception {
        try (StandInTerminal first = new StandInTerminal("de", StandIn.freePort(), StandIn.freePort(), 20).start();
             StandInTerminal second = new StandInTerminal("de", StandIn.freePort(), StandIn.freePort(), 20).start()) {
            List<ExternalTerminal> answering = List.of(terminal(first.port()), terminal(second.port()));
            discovery.areTerminalsAvailable(List.of(answering.get(0), answering.get(1), terminal(StandIn.freePort())), delegate);
            List<ExternalTerminal> complete = completed.poll(10, TimeUnit.SECONDS);
            assertEquals(2, complete.size());
            assertEquals(Set.copyOf(answering), Set.copyOf(complete));
            assertEquals(Set.copyOf(answering), announcedByCompletion.poll());
            assertNull(completed.poll(1, TimeUnit.SECONDS));
        }
        discovery.areTerminalsAvailable(List.of(), delegate);
        assertEquals(List.of(), completed.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void loopbackDiscoveryFindsTheTerminalOnTheDePortAndAnAbortCompletes() throws Exception {
        // The StandInTerminal listens on discovery.getPort(), so loopback discovery finds it at
        // 127.0.0.1. The abort must trigger another completion that still contains that terminal.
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

    /**
     * Builds an OPI_DE terminal with an address and a port only; no compatibility port is set.
     */
    private static ExternalTerminal terminal(int port) {
        return ExternalTerminal.builder().terminalType(ExternalTerminal.TerminalType.OPI_DE).ipAddress("127.0.0.1").port(port).build();
    }
}
