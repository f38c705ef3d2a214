/*
 * Runs PaymentService against two StandInTerminal instances on local ports, which are started once
 * for the class and closed after all tests. The terminal built from quick serves flows that are
 * meant to finish. The slowTerminal built from slow serves flows that must still be waiting for a
 * card when an abort or a second payment arrives. Each test passes a Recorder as the delegate and
 * reads the callbacks back in order with next, checking their types and contents. Several tests
 * also check that a following payment still starts after an error, an abort or a lost connection.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.xml.SimpleXmlMapper;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.Recorder;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NlPaymentServiceTest {

    /**
     * Every amount built in this class uses this currency, so Money equality in the assertions
     * compares like with like.
     */
    private static final Currency EUR = Currency.getInstance("EUR");
    private static StandInTerminal quick;
    private static StandInTerminal slow;
    private static ExternalTerminal terminal;
    private static ExternalTerminal slowTerminal;
    /**
     * JUnit's default lifecycle creates one test-class instance per test method, so each test gets
     * its own PaymentService.
     */
    private final PaymentService service = new PaymentService();

    /** A terminal delegate of the NL administration kind, for the delegate-only abort. */
    static class NlAdministrationRecorder extends Recorder implements OpiNlPaymentAdministrationDelegate {
    }

    /**
     * Each StandInTerminal gets one free port of its own and a separate compatibility port. The
     * same compatibility port is passed to StandIn.terminal so that the ExternalTerminal names
     * both ports. quick gets 50 as its last argument and slow gets 20_000. The abort and busy-flow
     * tests rely on slow still showing PRESENT CARD when they act.
     */
    @BeforeAll
    static void startStandIns() throws Exception {
        // The compatibility port is fetched first because two calls need it: the StandInTerminal
        // constructor and the ExternalTerminal builder.
        int compatibilityPort = StandIn.freePort();
        quick = new StandInTerminal("nl", StandIn.freePort(), compatibilityPort, 50).start();
        terminal = StandIn.terminal(quick, compatibilityPort, ExternalTerminal.TerminalType.OPI_NL).build();
        int slowCompatibilityPort = StandIn.freePort();
        slow = new StandInTerminal("nl", StandIn.freePort(), slowCompatibilityPort, 20_000).start();
        slowTerminal = StandIn.terminal(slow, slowCompatibilityPort, ExternalTerminal.TerminalType.OPI_NL).build();
    }

    /**
     * Both were started once in startStandIns and are shared by every test, so they are closed
     * only once, after the last test.
     */
    @AfterAll
    static void stopStandIns() throws Exception {
        quick.close();
        slow.close();
    }

    /**
     * The callbacks must arrive in this order: customer receipt, merchant receipt, then
     * PaymentResult. Reading them in that order checks the sequence as well as the content. The
     * STAN check ties the printed receipt to the result: if paymentSTAN were 17, the customer text
     * would have to contain "STAN 17".
     */
    @Test
    void saleDeliversReceiptsThenTheApprovedResult() throws Exception {
        Recorder recorder = new Recorder();
        // The cast picks the overload that takes a PaymentDelegate. The next test passes the
        // Recorder uncast and so reaches a different overload.
        service.payment(terminal, payment(Payment.Type.SALE, "12.50"), (PaymentDelegate) recorder);

        Recorder.Receipt customer = recorder.next(Recorder.Receipt.class);
        Recorder.Receipt merchant = recorder.next(Recorder.Receipt.class);
        PaymentResult result = recorder.next(PaymentResult.class);
        assertEquals("customer", customer.kind());
        assertEquals("merchant", merchant.kind());
        assertEquals(ResultState.SUCCESS, result.state());
        assertEquals(new Money(new BigDecimal("12.50"), EUR), result.amount());
        // The receipt text is passed as the failure message, so a mismatch shows the whole
        // receipt.
        assertTrue(customer.text().contains("STAN " + result.paymentSTAN()), customer.text());
        assertTrue(customer.text().contains("EUR 12.50"));
    }

    @Test
    void deprecatedSaleOverloadsPayToo() throws Exception {
        Recorder recorder = new Recorder();
        // Without the cast, the call resolves to the other payment overload for the Recorder's
        // static type.
        service.payment(terminal, payment(Payment.Type.SALE, "3.00"), recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());

        // This call builds the request from the opi.api Payment type instead of the core one,
        // which covers the older request class through the same service.
        service.payment(terminal, eu.elnerex.mapi.opi.api.payment.request.Payment.builder().type(Payment.Type.SALE)
                .amount(new Money(new BigDecimal("4.00"), EUR)).build(), recorder);
        // BigDecimal.equals compares scale too, so the result must keep "4.00"; a value of 4.0
        // would fail this check.
        assertEquals(new BigDecimal("4.00"), recorder.next(PaymentResult.class).amount().value());
    }

    @Test
    void refundIsApproved() throws Exception {
        Recorder recorder = new Recorder();
        service.payment(terminal, payment(Payment.Type.REFUND, "7.25"), (PaymentDelegate) recorder);
        // Only a customer receipt is read before the refund's result; the sale test also reads a
        // merchant receipt.
        assertEquals("customer", recorder.next(Recorder.Receipt.class).kind());
        PaymentResult result = recorder.next(PaymentResult.class);
        assertEquals(ResultState.SUCCESS, result.state());
        assertEquals(new BigDecimal("7.25"), result.amount().value());
    }

    @Test
    void voidReversesTheSaleItsApprovalCodeNamesAndFailsForNone() throws Exception {
        Recorder recorder = new Recorder();
        service.payment(terminal, payment(Payment.Type.SALE, "9.99"), (PaymentDelegate) recorder);
        PaymentResult sale = recorder.next(PaymentResult.class);

        // The reversal reuses the Money and approval code from the sale's result rather than
        // building new values.
        service.payment(terminal, Payment.builder().type(Payment.Type.VOID).amount(sale.amount())
                .approvalCode(sale.approvalCode()).build(), (PaymentDelegate) recorder);
        PaymentResult reversal = recorder.next(PaymentResult.class);
        assertEquals(ResultState.SUCCESS, reversal.state());
        assertEquals(new BigDecimal("9.99"), reversal.amount().value());

        // This repeats the same approval code against a sale that has already been reversed.
        service.payment(terminal, Payment.builder().type(Payment.Type.VOID).amount(sale.amount())
                .approvalCode(sale.approvalCode()).build(), (PaymentDelegate) recorder);
        Error again = recorder.next(Error.class);
        assertEquals(MAPIError.PAYMENT_ERROR, again.error());
        assertEquals(ResultState.FAILURE, again.result().state());
    }

    @Test
    void reservationReportsTheCardUidAndTheResultInBothOverloads() throws Exception {
        Recorder recorder = new Recorder();
        service.reservation(terminal, payment(Payment.Type.SALE, "50.00"), (PaymentDelegate) recorder);
        assertNotNull(recorder.next(Recorder.CardUid.class).uid());
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());

        service.reservation(terminal, payment(Payment.Type.SALE, "60.00"), recorder);
        assertEquals(new BigDecimal("60.00"), recorder.next(PaymentResult.class).amount().value());
    }

    @Test
    void preAuthorisationTokenIsSettledByFinancialAdvice() throws Exception {
        Recorder recorder = new Recorder();
        service.preAuthorisation(terminal, PreAuthorisationRequest.builder().tokenPurpose(TokenPurpose.TRACKING)
                .amount(new Money(new BigDecimal("30.00"), EUR)).build(), recorder);
        TokenResult preAuthorisation = recorder.next(TokenResult.class);
        assertEquals(ResultState.SUCCESS, preAuthorisation.state());
        String token = preAuthorisation.trackingToken().token();

        // The cast to the core TokenDelegate selects the overload that reports a core TokenResult.
        service.financialAdvice(terminal, FinancialAdviceRequest.builder().amount(new Money(new BigDecimal("21.40"), EUR))
                .tokenItem(TokenItem.builder().token(token).build()).build(), (eu.elnerex.mapi.core.api.response.delegate.TokenDelegate) recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(TokenResult.class).state());

        // The opi.api request with the uncast Recorder reaches the other overload. That overload
        // reports an opi.core.token.TokenResult first and an Error with TOKEN_ERROR after it.
        service.financialAdvice(terminal, eu.elnerex.mapi.opi.api.payment.request.FinancialAdviceRequest.builder()
                .amount(new Money(new BigDecimal("1.00"), EUR)).tokenItem(TokenItem.builder().token(token).build()).build(), recorder);
        assertEquals(ResultState.FAILURE, recorder.next(eu.elnerex.mapi.opi.core.token.TokenResult.class).state());
        assertEquals(MAPIError.TOKEN_ERROR, recorder.next(Error.class).error());
    }

    @Test
    void aReservationWhoseTerminalIsLostLeavesTheNextPaymentFree() throws Exception {
        int compatibilityPort = StandIn.freePort();
        // It is not opened in try-with-resources because the test closes it itself in the middle
        // of the flow.
        StandInTerminal lost = new StandInTerminal("nl", StandIn.freePort(), compatibilityPort, 20_000).start();
        Recorder reservation = new Recorder();
        service.reservation(StandIn.terminal(lost, compatibilityPort, ExternalTerminal.TerminalType.OPI_NL).build(),
                payment(Payment.Type.SALE, "50.00"), (PaymentDelegate) reservation);
        // Waiting for the first Output makes the close happen while the flow is running, not
        // before it starts.
        reservation.next(Recorder.Output.class);
        lost.close();
        assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, reservation.next(Error.class).error());

        Recorder recorder = new Recorder();
        service.payment(terminal, payment(Payment.Type.SALE, "2.00"), (PaymentDelegate) recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());
    }

    @Test
    void flexoIsAnswered() throws Exception {
        Recorder recorder = new Recorder();
        service.flexo(terminal, recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentAdministrationResult.class).state());
    }

    @Test
    void abortOnTheSameConnectionEndsTheSaleWaitingForTheCard() throws Exception {
        Recorder sale = new Recorder();
        Recorder abort = new Recorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "5.00"), (PaymentDelegate) sale);
        // The abort is sent only once the terminal asks for the card, so it meets a flow that is
        // waiting rather than one that has finished.
        assertEquals("PRESENT CARD", sale.next(Recorder.Output.class).text());

        service.abort(slowTerminal, abort);
        assertEquals(ResultState.SUCCESS, abort.next(PaymentAdministrationResult.class).state());
        Error aborted = sale.next(Error.class);
        assertEquals(ResultState.ABORTED, aborted.result().state());

        // NlAdministrationRecorder implements OpiNlPaymentAdministrationDelegate, which gives
        // abort(delegate) an NL administration delegate to work with.
        NlAdministrationRecorder delegateOnly = new NlAdministrationRecorder();
        // The sale recorder is reused; the callbacks from the first sale were already taken off
        // with next.
        service.payment(slowTerminal, payment(Payment.Type.SALE, "5.00"), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        service.abort(delegateOnly);
        assertEquals(ResultState.SUCCESS, delegateOnly.next(PaymentAdministrationResult.class).state());
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());
    }

    @Test
    void abortOnANewConnectionEndsTheSale() throws Exception {
        Recorder sale = new Recorder();
        Recorder abort = new Recorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "6.00"), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);

        service.abortOnNewConnection(slowTerminal, abort);
        assertEquals(ResultState.SUCCESS, abort.next(PaymentAdministrationResult.class).state());
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());
    }

    @Test
    void invalidInputIsRefusedAndTheNextPaymentStillStarts() throws Exception {
        Recorder recorder = new Recorder();
        service.payment(terminal, Payment.builder().type(Payment.Type.SALE).build(), (PaymentDelegate) recorder);
        assertEquals(MAPIError.AMOUNT_REQUIRED, recorder.next(Error.class).error());
        // Each refused id is followed by another payment attempt, so a refusal must not leave a
        // flow marked as running.
        for (String requestId : new String[] {"1234567890", "-1", "12a"}) {
            service.payment(terminal, Payment.builder().type(Payment.Type.SALE).requestId(requestId)
                    .amount(new Money(BigDecimal.ONE, EUR)).build(), (PaymentDelegate) recorder);
            assertEquals(MAPIError.PAYMENT_ID_INVALID, recorder.next(Error.class).error());
        }
        for (String reference : new String[] {"", "r".repeat(101)}) {
            service.payment(terminal, Payment.builder().type(Payment.Type.SALE).merchantReference(reference)
                    .amount(new Money(BigDecimal.ONE, EUR)).build(), (PaymentDelegate) recorder);
            assertEquals(MAPIError.MERCHANT_REFERENCE_INVALID, recorder.next(Error.class).error());
        }
        // Both values sit exactly on the accepted side of the limits: 9 digits and 100 characters.
        service.payment(terminal, Payment.builder().type(Payment.Type.SALE).requestId("123456789").merchantReference("r".repeat(100))
                .amount(new Money(BigDecimal.ONE, EUR)).build(), (PaymentDelegate) recorder);
        PaymentResult result = recorder.next(PaymentResult.class);
        assertEquals(ResultState.SUCCESS, result.state());
        assertEquals("123456789", result.requestId());
    }

    @Test
    void aSecondPaymentAndAnAbortWithoutFlowAreRefused() throws Exception {
        Recorder recorder = new Recorder();
        service.abort(terminal, recorder);
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, recorder.next(MAPIError.class));

        Recorder sale = new Recorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "1.00"), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        service.payment(terminal, payment(Payment.Type.SALE, "2.00"), (PaymentDelegate) recorder);
        assertEquals(MAPIError.FLOW_ALREADY_HAPPENING, recorder.next(MAPIError.class));

        // The abort's own result goes into the recorder; the test reads only the sale's ABORTED
        // error.
        service.abort(slowTerminal, recorder);
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());
        service.payment(terminal, payment(Payment.Type.SALE, "2.00"), (PaymentDelegate) recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());
    }

    @Test
    void anAbortOnACloudTerminalWithoutFlowIsRefusedEachTimeAsNoFlow() throws Exception {
        ExternalTerminal cloud = StandIn.terminal(quick, 0, ExternalTerminal.TerminalType.OPI_NL)
                .terminalAccessedBy(TerminalAccessedBy.CLOUD).build();
        for (int attempt = 0; attempt < 2; attempt++) {
            Recorder recorder = new Recorder();
            service.abort(cloud, recorder);
            assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, recorder.next(Error.class).error());
        }
    }

    @Test
    void aTerminalThatIsNotListeningIsReportedAndTheNextPaymentStillStarts() throws Exception {
        Recorder recorder = new Recorder();
        ExternalTerminal absent = ExternalTerminal.builder().terminalType(ExternalTerminal.TerminalType.OPI_NL)
                .ipAddress("127.0.0.1").port(StandIn.freePort()).compatibilityPort(StandIn.freePort()).build();
        service.payment(absent, payment(Payment.Type.SALE, "1.00"), (PaymentDelegate) recorder);
        assertEquals(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, recorder.next(MAPIError.class));

        service.payment(terminal, payment(Payment.Type.SALE, "1.00"), (PaymentDelegate) recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());
    }

    @Test
    void aPrinterRequestWithABarcodeAndAnEReceiptWithoutUrlResultIsRead() {
        DeviceRequest request = SimpleXmlMapper.instance().convertToInstance("<DeviceRequest RequestType=\"Output\" RequestID=\"1\">"
                + "<Output OutDeviceTarget=\"Printer\" TicketType=\"CustomerReceipt\"><E-ReceiptUrl>https://receipt/1</E-ReceiptUrl>"
                + "<BarCode Type=\"EAN13\">4006381333931</BarCode></Output></DeviceRequest>", DeviceRequest.class);
        assertEquals("EAN13", request.output().barCode().barcodeType());
        assertEquals("4006381333931", request.output().barCode().barcodeNr());
        assertEquals("https://receipt/1", request.output().eReceipt().url());
        assertNull(request.output().eReceipt().status());
    }

    /**
     * Builds a Payment with only a type and an amount. The amount string keeps its scale in
     * BigDecimal: "12.50" has scale 2, which the equality checks depend on.
     */
    private static Payment payment(Payment.Type type, String amount) {
        return Payment.builder().type(type).amount(new Money(new BigDecimal(amount), EUR)).build();
    }
}
