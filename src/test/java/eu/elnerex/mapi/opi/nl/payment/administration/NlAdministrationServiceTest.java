/*
 * Exercises PaymentAdministrationService against two StandInTerminal instances. One is an OPI_NL
 * terminal with shift number 3; the other is an UNATTENDED_OPI_NL slowTerminal, used for aborting
 * a running sale. Results are read from a Recorder with next. Several tests chain calls whose
 * second step depends on the first: setting the terminal id and then reading it from status,
 * creating a pre-authorisation and then listing the open ones, setting up a terminal and then
 * asking its setup status, and showing a menu and then answering it through its callback.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.GetSetupStatusRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.request.SetupTerminalRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.request.TunnelRequest;
import eu.elnerex.mapi.core.api.request.type.Button;
import eu.elnerex.mapi.core.api.response.CardSlotNo;
import eu.elnerex.mapi.core.api.response.ProcessState;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.payment.PaymentService;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.Recorder;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NlAdministrationServiceTest {

    /**
     * The same 20.00 EUR amount is used for the pre-authorisation, the card detection and the
     * sales in this class.
     */
    private static final Money AMOUNT = new Money(new BigDecimal("20.00"), Currency.getInstance("EUR"));
    private static StandInTerminal quick;
    private static StandInTerminal slow;
    private static ExternalTerminal terminal;
    private static ExternalTerminal slowTerminal;
    private final PaymentAdministrationService service = PaymentAdministrationService.instance();

    @BeforeAll
    static void startStandIns() throws Exception {
        int compatibilityPort = StandIn.freePort();
        quick = new StandInTerminal("nl", StandIn.freePort(), compatibilityPort, 20).start();
        // The shift number 3 is what partialPeriodClosing needs. That test builds a second
        // terminal without it to get the refusal.
        terminal = StandIn.terminal(quick, compatibilityPort, ExternalTerminal.TerminalType.OPI_NL).shiftNumber(3).build();
        int slowCompatibilityPort = StandIn.freePort();
        slow = new StandInTerminal("nl", StandIn.freePort(), slowCompatibilityPort, 20_000).start();
        // slowTerminal here is UNATTENDED_OPI_NL, not OPI_NL, so the abort paths are also covered
        // for that terminal type.
        slowTerminal = StandIn.terminal(slow, slowCompatibilityPort, ExternalTerminal.TerminalType.UNATTENDED_OPI_NL).build();
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        quick.close();
        slow.close();
    }

    @Test
    void statusReportsTheTerminalAndItsConfiguration() throws Exception {
        Recorder recorder = new Recorder();
        service.getStatus(terminal, recorder);
        PaymentAdministrationResult<?> status = recorder.next(PaymentAdministrationResult.class);
        assertEquals(ResultState.SUCCESS, status.state());
        assertNotNull(status.terminalId());
        assertEquals(PrinterStatusType.AVAILABLE, status.terminalConfiguration().localPrinterStatus());

        service.status(terminal, recorder);
        assertEquals(status.terminalId(), recorder.next(PaymentAdministrationResult.class).terminalId());
    }

    @Test
    void terminalAdministrationSetsTheIdThatStatusThenReports() throws Exception {
        Recorder recorder = new Recorder();
        service.terminalAdministrationOperation(terminal, TerminalAdministrationRequest.builder().terminalID("T-4711").build(), recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
        service.getStatus(terminal, recorder);
        assertEquals("T-4711", recorder.next(PaymentAdministrationResult.class).terminalId());
    }

    @Test
    void openPreAuthorisationsComeBack() throws Exception {
        Recorder recorder = new Recorder();
        PaymentService.instance().preAuthorisation(terminal, PreAuthorisationRequest.builder().tokenPurpose(TokenPurpose.TRACKING).amount(AMOUNT).build(), (TokenDelegate) recorder);
        String token = recorder.next(TokenResult.class).trackingToken().token();

        service.retrieveOpenPreAuthorisations(terminal, recorder);
        PaymentAdministrationResult<?> result = recorder.next(PaymentAdministrationResult.class);
        assertTrue(result.openPreAuthorisations().stream().anyMatch(open -> open.trackingToken().token().equals(token)));
    }

    @Test
    void onlineAgentTunnelsACommandAndShowsADisplay() throws Exception {
        Recorder recorder = new Recorder();
        service.onlineAgent(terminal, OnlineAgentRequest.builder().tunnelRequest(TunnelRequest.builder().cardSlotNo(CardSlotNo.SLOT_1).command("00A40400").build()).build(), recorder);
        PaymentAdministrationResult<?> tunnel = recorder.next(PaymentAdministrationResult.class);
        assertEquals(CardSlotNo.SLOT_1, tunnel.tunnelResponse().cardSlotNo());
        assertNotNull(tunnel.tunnelResponse().response());

        service.showDisplay(terminal, DisplayRequest.builder().name("Confirm").displayLines(List.of("Charge 20 EUR?"))
                .buttons(List.of(Button.builder().name("OK").value("1").build())).build(), recorder);
        PaymentAdministrationResult<?> display = recorder.next(PaymentAdministrationResult.class);
        assertEquals("Confirm", display.displayResponse().name());
        assertEquals("OK", display.displayResponse().nameOfPressedButton());
    }

    @Test
    void cardDetectionAndReadMifareUidReportTheCard() throws Exception {
        Recorder recorder = new Recorder();
        service.cardDetection(terminal, CardDetectionRequest.builder().tokenPurpose(TokenPurpose.TRACKING).amount(AMOUNT).build(), recorder);
        String uid = recorder.next(Recorder.CardUid.class).uid();
        PaymentAdministrationResult<?> detection = recorder.next(PaymentAdministrationResult.class);
        assertEquals(ResultState.SUCCESS, detection.state());
        assertNotNull(detection.tokenItem().token());

        service.readMifareUID(terminal, recorder);
        assertEquals(uid, recorder.next(Recorder.CardUid.class).uid());
        assertEquals(ResultState.SUCCESS, recorder.next(TokenResult.class).state());

        service.cardDetection(terminal, null, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
    }

    @Test
    void partialPeriodClosingNeedsTheTerminalsShiftNumber() throws Exception {
        Recorder recorder = new Recorder();
        service.partialPeriodClosing(terminal, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());

        service.partialPeriodClosing(ExternalTerminal.builder().terminalType(ExternalTerminal.TerminalType.OPI_NL).ipAddress("127.0.0.1")
                .port(terminal.port()).compatibilityPort(terminal.compatibilityPort()).build(), recorder);
        Error refused = recorder.next(Error.class);
        assertEquals(ResultState.FAILURE, refused.result().state());
        assertEquals("No shift number", ((PaymentAdministrationResult<?>) refused.result()).transactionDeclineInformation().terminalDeclineReason());
    }

    @Test
    void suspendIsAnswered() throws Exception {
        Recorder recorder = new Recorder();
        service.suspend(terminal, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
    }

    @Test
    void setupTerminalThenItsStatus() throws Exception {
        Recorder recorder = new Recorder();
        service.setupTerminal(terminal, SetupTerminalRequest.builder().trackingId(BigInteger.valueOf(77)).setupUrl("https://setup.invalid/t").build(), recorder);
        PaymentAdministrationResult<?> setup = recorder.next(PaymentAdministrationResult.class);
        assertEquals(BigInteger.valueOf(77), setup.trackingId());
        assertTrue(setup.challengeUrl().startsWith("https://setup.invalid/t"));

        service.getSetupStatus(terminal, GetSetupStatusRequest.builder().trackingId(BigInteger.valueOf(77)).build(), recorder);
        assertEquals(ProcessState.FINISHED, recorder.next(PaymentAdministrationResult.class).processState());
    }

    @Test
    void abortEndsARunningSaleOnTheSameOrANewConnection() throws Exception {
        Recorder sale = new Recorder();
        Recorder abort = new Recorder();
        // The sale runs on its own PaymentService, yet an abort through the administration service
        // must still end it.
        PaymentService payments = new PaymentService();
        payments.payment(slowTerminal, Payment.builder().type(Payment.Type.SALE).amount(AMOUNT).build(), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        service.abort(true, slowTerminal, abort);
        PaymentAdministrationResult<?> silent = abort.next(PaymentAdministrationResult.class);
        assertEquals(ResultState.SUCCESS, silent.state());
        assertNotNull(silent.requestId());
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());

        payments.payment(slowTerminal, Payment.builder().type(Payment.Type.SALE).amount(AMOUNT).build(), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        service.abortOnNewConnection(false, slowTerminal, abort);
        assertEquals(ResultState.SUCCESS, abort.next(PaymentAdministrationResult.class).state());
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());
    }

    @Test
    void terminalMenusAreShownByTheTerminalOrByThePos() throws Exception {
        Recorder recorder = new Recorder();
        service.startServiceMenu(terminal, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());

        service.retrieveTerminalMenuItem(terminal, recorder, "");
        Recorder.MenuShown menu = recorder.next(Recorder.MenuShown.class);
        assertEquals("MENU", menu.menu().title());
        assertEquals("Settings", menu.menu().item().get("2"));
        menu.callback().execute(menu.menu().selectedItem(2), false, false);
        assertEquals("Selected Settings", recorder.next(Recorder.MenuShown.class).menu().title());
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
    }

    @Test
    void operationsWithoutAnNlFlowStayUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> service.login(terminal, new Recorder()));
        assertThrows(UnsupportedOperationException.class, () -> service.transactionOverview(terminal, new Recorder()));
    }
}
