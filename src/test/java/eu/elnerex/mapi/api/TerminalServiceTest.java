package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.Recorder;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * TerminalService hands each terminal to the service of its family: suspend exists only in NL,
 * login only in the DE flows that CH terminals use too.
 */
class TerminalServiceTest {

    private final TerminalService terminalService = new TerminalService();

    @Test
    void nlTerminalsGoToTheNlService() throws Exception {
        try (StandInTerminal nl = start("nl")) {
            ExternalTerminal terminal = terminal(nl, ExternalTerminal.TerminalType.ATTENDED_OPI_NL);
            Recorder recorder = new Recorder();
            terminalService.suspend(terminal, recorder);
            assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
            // Checked after the supported call, so the same terminal shows both sides of the
            // routing.
            assertThrows(UnsupportedOperationException.class, () -> terminalService.login(terminal, recorder));
        }
    }

    @Test
    void deTerminalsGoToTheDeService() throws Exception {
        try (StandInTerminal de = start("de")) {
            ExternalTerminal terminal = terminal(de, ExternalTerminal.TerminalType.UNATTENDED_OPI_DE);
            Recorder recorder = new Recorder();
            terminalService.login(terminal, recorder);
            assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
            assertThrows(UnsupportedOperationException.class, () -> terminalService.suspend(terminal, recorder));
        }
    }

    @Test
    void chTerminalsGoToTheChServiceOnTheDeFlows() throws Exception {
        try (StandInTerminal ch = start("de")) {
            // Only the terminal type differs from the DE test, so any difference in outcome would
            // come from routing on OPI_CH.
            ExternalTerminal terminal = terminal(ch, ExternalTerminal.TerminalType.OPI_CH);
            Recorder recorder = new Recorder();
            terminalService.login(terminal, recorder);
            assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
            assertThrows(UnsupportedOperationException.class, () -> terminalService.suspend(terminal, recorder));
        }
    }

    private static StandInTerminal start(String dialect) throws Exception {
        // Every call takes fresh free ports, so the tests never share sockets.
        return new StandInTerminal(dialect, StandIn.freePort(), StandIn.freePort(), 20).start();
    }

    private static ExternalTerminal terminal(StandInTerminal standIn, ExternalTerminal.TerminalType type) throws Exception {
        return StandIn.terminal(standIn, StandIn.freePort(), type).build();
    }
}
