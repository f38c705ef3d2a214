/*
 * Checks the OPI DE administration flows through two entry points, TerminalService and the
 * PaymentAdministrationService singleton, against one StandInTerminal started for the whole class.
 * Several tests first make sales through the pay helper, which waits for idle before and after
 * each sale, so journal-based answers have known content: sales lists, totals, closings, repeat
 * and recover. Results are read off Recorder instances in delivery order. StandIn.awaitIdle
 * separates consecutive flows so one flow is not started while another runs. Tests that check
 * totals first run a closing or reset, so sales from earlier tests do not count.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.opi.de.payment.PaymentService;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.Recorder;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeAdministrationServiceTest {

    private static final Currency EUR = Currency.getInstance("EUR");
    private static StandInTerminal standIn;
    private static ExternalTerminal terminal;
    /**
     * terminalService and service are the two entry points exercised side by side, often for the
     * same operation.
     */
    private final TerminalService terminalService = new TerminalService();
    private final PaymentAdministrationService service = PaymentAdministrationService.instance();

    /** An administration delegate of both OPI kinds. */
    static class OpiRecorder extends Recorder implements eu.elnerex.mapi.opi.PaymentAdministrationDelegate {
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        int compatibilityPort = StandIn.freePort();
        // The compatibility port is given both to the instance and to the built ExternalTerminal,
        // so both use the same port.
        standIn = new StandInTerminal("de", StandIn.freePort(), compatibilityPort, 20).start();
        terminal = StandIn.terminal(standIn, compatibilityPort, ExternalTerminal.TerminalType.OPI_DE).build();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @BeforeEach
    void noFlowRunning() throws InterruptedException {
        StandIn.awaitIdle();
    }

    @Test
    void statusLoginAndGetStatusReportTheTerminal() throws Exception {
        Recorder recorder = new Recorder();
        PaymentAdministrationResult<?> result = null;
        // status, login and getStatus each must succeed and report terminal id STANDIN1. result
        // keeps the getStatus answer for the repeat check below.
        for (Consumer<Recorder> status : List.<Consumer<Recorder>>of(r -> terminalService.status(terminal, r),
                r -> terminalService.login(terminal, r), r -> terminalService.getStatus(terminal, r))) {
            status.accept(recorder);
            result = recorder.next(PaymentAdministrationResult.class);
            assertEquals(ResultState.SUCCESS, result.state());
            assertEquals("STANDIN1", result.terminalId());
        }
        StandIn.awaitIdle();
        // The repeated service message carries the header of the last service message: request
        // type GET_STATUS and the same requestId as the getStatus result.
        terminalService.repeatLastServiceMessage(terminal, recorder);
        PaymentAdministrationResult<?> repeated = recorder.next(PaymentAdministrationResult.class);
        assertEquals(RequestType.GET_STATUS, repeated.originalHeader().requestType());
        assertEquals(result.requestId(), repeated.originalHeader().requestId());
        assertEquals("stand-in", repeated.terminalConfiguration().configurationName());
    }

    @Test
    void plainOperationsAreAnswered() throws Exception {
        Recorder recorder = new Recorder();
        for (Consumer<Recorder> operation : List.<Consumer<Recorder>>of(
                r -> terminalService.startup(terminal, r),
                r -> terminalService.elmeExecuteCronJobs(terminal, r),
                r -> service.initialisation(terminal, (TerminalDelegate) r),
                r -> service.callTMS(terminal, r, "update"),
                r -> service.terminalCommand(terminal, r, TerminalCommandRequest.builder().command("reboot").build(), Agent.ONLINE_AGENT),
                r -> service.terminalOperation(terminal, r, TerminalOperationType.DIAGNOSIS),
                r -> service.terminalAdministrationOperation(terminal, r, TerminalAdministrationOperationType.ACTIVATE_TERMINAL),
                r -> service.startServiceMenu(terminal, r))) {
            // Waits for idle before each operation, because the previous operation's flow may not
            // have ended when its result was read.
            StandIn.awaitIdle();
            operation.accept(recorder);
            assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
        }
    }

    @Test
    void terminalDetailsComeBack() throws Exception {
        Recorder recorder = new Recorder();
        service.checkPassword(terminal, recorder);
        assertEquals(PasswordCheck.SUCCESS, recorder.next(PaymentAdministrationResult.class).passwordCheck());
        service.oamServerApplications(terminal, recorder);
        assertEquals(List.of("payment", "loyalty"), recorder.next(PaymentAdministrationResult.class).oamServerApplications());
        service.elmeVersionInfo(terminal, recorder);
        assertEquals("stand-in 1", recorder.next(PaymentAdministrationResult.class).elmeVersionInfo().version());
        BlockingQueue<String> readerState = new ArrayBlockingQueue<>(1);
        // The card reader state goes to its own delegate type, not to a Recorder; a queue of
        // capacity one passes it to the test thread.
        service.cardReaderStatus(terminal, new CardReaderStatusDelegate() {
            public void onCardReaderStatus(String cardReadingState) {
                readerState.add(cardReadingState);
            }

            // Errors are dropped here; an error then shows as poll returning null after ten
            // seconds, which fails the assertEquals instead of hanging.
            public void onError(Error error) {
            }
        });
        assertEquals("Idle", readerState.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void menusAndSalesAreShownThroughTheDelegate() throws Exception {
        Recorder recorder = new Recorder();
        service.retrieveTerminalMenuItem(terminal, recorder, "Settings");
        // The menu text for "Settings" lists the sub-path Settings/Reports, and this Output
        // arrives before the result.
        assertTrue(recorder.next(Recorder.Output.class).text().contains("Settings/Reports"));
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());

        // Two sales with distinct request ids: ALL must list both amounts, while LAST lists only
        // the later 3.00.
        pay("4.00", "41");
        pay("3.00", "42");
        terminalService.showSales(terminal, SalesType.ALL, recorder);
        String all = recorder.next(Recorder.Output.class).text();
        assertTrue(all.contains("EUR 4.00") && all.contains("EUR 3.00"));
        StandIn.awaitIdle();
        terminalService.showSales(terminal, SalesType.LAST, recorder);
        String last = recorder.next(Recorder.Output.class).text();
        assertTrue(last.contains("EUR 3.00") && !last.contains("EUR 4.00"));
    }

    @Test
    void closingsReportTheJournalsTotals() throws Exception {
        Recorder recorder = new Recorder();
        // A closing first clears totals left by earlier tests; its result is read and discarded so
        // the totals below count only this test's sales.
        terminalService.periodClosing(terminal, recorder);
        recorder.next(PaymentAdministrationResult.class);
        pay("10.00", "51");
        pay("2.50", "52");
        terminalService.transactionOverview(terminal, recorder);
        // 10.00 + 2.50 = 12.50 in the first card circuit total; an overview reports totals without
        // closing them.
        assertEquals(new BigDecimal("12.50"), recorder.next(PaymentAdministrationResult.class).reconciliationResponse().cardCircuitTotals().get(0).amount().value());
        StandIn.awaitIdle();
        terminalService.periodClosing(terminal, recorder);
        // The closing delivers its ticket before its result; the count of 2 and the 12.50 on the
        // ticket show the overview left the totals in place.
        String ticket = recorder.next(Recorder.Receipt.class).text();
        ReconciliationResponse closed = recorder.next(PaymentAdministrationResult.class).reconciliationResponse();
        assertEquals(2, closed.cardCircuitTotals().get(0).numberPayments());
        assertTrue(ticket.contains("EUR 12.50"));
        StandIn.awaitIdle();
        terminalService.ticketReprintPeriodClosing(terminal, recorder);
        assertEquals(ticket, recorder.next(Recorder.Receipt.class).text());
        // The reprint returns the same ticket text and an equal reconciliation, compared through
        // toString.
        assertEquals(closed.toString(), recorder.next(PaymentAdministrationResult.class).reconciliationResponse().toString());

        pay("5.00", "53");
        terminalService.partialPeriodClosing(terminal, recorder);
        // Only the 5.00 sale counts, so the earlier closing reset the totals. CLOSE_DAY then
        // reports 6.00 rather than 11.00, so the partial closing reset them too.
        assertEquals(new BigDecimal("5.00"), recorder.next(PaymentAdministrationResult.class).reconciliationResponse().cardCircuitTotals().get(0).amount().value());
        pay("6.00", "54");
        service.terminalAdministrationOperation(terminal, recorder, TerminalAdministrationOperationType.CLOSE_DAY);
        assertEquals(new BigDecimal("6.00"), recorder.next(PaymentAdministrationResult.class).reconciliationResponse().cardCircuitTotals().get(0).amount().value());
        StandIn.awaitIdle();
        service.reconciliationWithClosure(terminal, (TerminalDelegate) recorder);
        // After CLOSE_DAY, a reconciliation with closure finds no card circuit totals left.
        assertTrue(recorder.next(PaymentAdministrationResult.class).reconciliationResponse().cardCircuitTotals().isEmpty());
    }

    @Test
    void aFactoryResetEmptiesTheJournal() throws Exception {
        Recorder recorder = new Recorder();
        pay("8.00", "91");
        // After factoryReset, the 8.00 sale no longer shows in the transaction overview.
        service.factoryReset(terminal, recorder);
        recorder.next(PaymentAdministrationResult.class);
        StandIn.awaitIdle();
        terminalService.transactionOverview(terminal, recorder);
        assertTrue(recorder.next(PaymentAdministrationResult.class).reconciliationResponse().cardCircuitTotals().isEmpty());

        pay("8.00", "92");
        service.resetToFactorySettings(terminal, recorder);
        recorder.next(PaymentAdministrationResult.class);
        StandIn.awaitIdle();
        terminalService.repeatLastMessage(terminal, recorder);
        // After resetToFactorySettings, there is no last message to repeat, so repeatLastMessage
        // ends in an Error with state FAILURE.
        assertEquals(ResultState.FAILURE, recorder.next(Error.class).result().state());
    }

    @Test
    void lastPaymentAndTicketComeBack() throws Exception {
        PaymentResult paid = pay("7.00", "61");
        Recorder recorder = new Recorder();
        terminalService.repeatLastMessage(terminal, recorder);
        // The administration result wraps the repeated PaymentResult, which keeps request id 61
        // and the STAN of the sale.
        PaymentResult repeated = (PaymentResult) recorder.next(PaymentAdministrationResult.class).result();
        assertEquals("61", repeated.requestId());
        assertEquals(paid.paymentSTAN(), repeated.paymentSTAN());
        StandIn.awaitIdle();

        // Retrieving by STAN delivers a receipt naming that STAN before the result. The following
        // reprint and the no-argument retrieve must succeed too.
        terminalService.retrieveLastTicket(terminal, RetrieveLastTicketRequest.builder().paymentSTAN(paid.paymentSTAN()).build(), recorder);
        assertTrue(recorder.next(Recorder.Receipt.class).text().contains("STAN " + paid.paymentSTAN()));
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
        StandIn.awaitIdle();
        terminalService.reprintLastTicket(terminal, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
        StandIn.awaitIdle();
        terminalService.retrieveLastTicket(terminal, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
    }

    @Test
    void recoverPaymentReturnsTheLastPaymentOnlyForItsRequestId() throws Exception {
        PaymentResult paid = pay("9.00", "71");
        Recorder recorder = new Recorder();
        // The recovery matches on request id 71 and the sale's STAN and returns that payment;
        // recovering "72" gives REQUEST_ID_NOT_EQUAL instead.
        terminalService.recoverPayment(terminal, RecoverPaymentRequest.builder().paymentRequestId("71").paymentSTAN(paid.paymentSTAN()).build(), recorder);
        PaymentAdministrationResult<?> recovered = recorder.next(PaymentAdministrationResult.class);
        assertEquals("71", ((PaymentResult) recovered.result()).requestId());
        StandIn.awaitIdle();

        terminalService.recoverPayment(terminal, "72", recorder);
        assertEquals(MAPIError.REQUEST_ID_NOT_EQUAL, recorder.next(Error.class).error());
        StandIn.awaitIdle();

        // Two recoveries at once: each caller hears its own.
        Recorder second = new Recorder();
        RecoverPaymentRequest request = RecoverPaymentRequest.builder().paymentRequestId("71").paymentSTAN(paid.paymentSTAN()).build();
        // The second recovery is started before the first answer is read, with no wait for idle
        // between them.
        terminalService.recoverPayment(terminal, request, recorder);
        terminalService.recoverPayment(terminal, request, second);
        assertEquals("71", ((PaymentResult) recorder.next(PaymentAdministrationResult.class).result()).requestId());
        assertEquals("71", ((PaymentResult) second.next(PaymentAdministrationResult.class).result()).requestId());
    }

    @Test
    void readMifareUidReportsTheCard() throws Exception {
        Recorder recorder = new Recorder();
        // A CardUid callback comes first, then a TokenResult in state SUCCESS.
        terminalService.readMifareUID(terminal, recorder);
        assertNotNull(recorder.next(Recorder.CardUid.class).uid());
        assertEquals(ResultState.SUCCESS, recorder.next(TokenResult.class).state());
    }

    @Test
    void opiDelegateOverloadsReachTheSameFlows() throws Exception {
        // A sale first gives repeatLastMessage, repeatLastPaymentResult and the reprints a payment
        // to return.
        pay("1.00", "81");
        OpiRecorder recorder = new OpiRecorder();
        // The same recorder held as the api delegate type makes calls that pass api pick the api
        // overloads, while those that pass r pick the OPI ones.
        eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate api = recorder;
        for (Consumer<OpiRecorder> operation : List.<Consumer<OpiRecorder>>of(
                r -> service.status(terminal, r), r -> service.status(terminal, api), r -> service.startup(terminal, r),
                r -> service.initialisation(terminal, api), r -> service.repeatLastMessage(terminal, api),
                r -> service.repeatLastPaymentResult(terminal, r), r -> service.reprintLastTicket(terminal, api),
                r -> service.reprintLastTicket(terminal, r), r -> service.reconciliationWithClosure(terminal, api))) {
            StandIn.awaitIdle();
            operation.accept(recorder);
            assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
        }
    }

    @Test
    void repeatAndReprintRefuseAWorkstationIdOverSixteenCharacters() throws Exception {
        Recorder recorder = new Recorder();
        // The workstation id is 17 characters, one over the sixteen allowed, so each of the three
        // calls below ends in WORKSTATION_ID_INVALID.
        ExternalTerminal longId = StandIn.terminal(standIn, terminal.compatibilityPort(), ExternalTerminal.TerminalType.OPI_DE)
                .workstationId("12345678901234567").build();
        terminalService.repeatLastMessage(longId, recorder);
        terminalService.repeatLastServiceMessage(longId, recorder);
        terminalService.reprintLastTicket(longId, recorder);
        // The three errors are read without telling apart which call each came from.
        for (int i = 0; i < 3; i++) {
            assertEquals(MAPIError.WORKSTATION_ID_INVALID, recorder.next(Error.class).error());
        }
    }

    /**
     * Waits for idle before and after the sale, so callers can start their next flow at once.
     * requestId lets the repeat and recover tests match the payment.
     */
    private static PaymentResult pay(String amount, String requestId) throws InterruptedException {
        StandIn.awaitIdle();
        Recorder recorder = new Recorder();
        PaymentService.instance().payment(terminal, Payment.builder().type(Payment.Type.SALE).requestId(requestId)
                .amount(new Money(new BigDecimal(amount), EUR)).build(), (PaymentDelegate) recorder);
        PaymentResult result = recorder.next(PaymentResult.class);
        StandIn.awaitIdle();
        return result;
    }
}
