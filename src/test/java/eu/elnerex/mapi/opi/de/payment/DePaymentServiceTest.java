/*
 * Runs the OPI DE PaymentService end to end against two locally started StandInTerminal instances
 * and checks what each flow reports to its delegate. Static setup builds one ExternalTerminal per
 * instance for the whole class. Before each test, StandIn.awaitIdle is called so that a flow left
 * over from an earlier test cannot get a new one refused with FLOW_ALREADY_HAPPENING. Each test
 * starts a flow and then reads callbacks off a Recorder in the order the service must deliver
 * them, so the order of the assertions also checks the order of the callbacks. The slow terminal
 * is used where a flow must still be showing PRESENT CARD when an abort or cancel arrives.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.Recorder;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DePaymentServiceTest {

    /**
     * Shared by every Money built here, so amounts compared with assertEquals carry the same
     * currency on both sides.
     */
    private static final Currency EUR = Currency.getInstance("EUR");
    /**
     * quick and slow differ only in the last StandInTerminal constructor argument; tests that need
     * a payment still pending at abort or cancel time use slow and slowTerminal.
     */
    private static StandInTerminal quick;
    private static StandInTerminal slow;
    private static ExternalTerminal terminal;
    private static ExternalTerminal slowTerminal;
    private final PaymentService service = new PaymentService();

    /** An administration delegate of the OPI DE kind. */
    static class DeAdministrationRecorder extends Recorder implements eu.elnerex.mapi.opi.PaymentAdministrationDelegate {
    }

    @BeforeAll
    static void startStandIns() throws Exception {
        // The compatibility port goes both to the StandInTerminal and to StandIn.terminal, so the
        // built ExternalTerminal points at the same port the instance was given.
        int compatibilityPort = StandIn.freePort();
        quick = new StandInTerminal("de", StandIn.freePort(), compatibilityPort, 20).start();
        terminal = StandIn.terminal(quick, compatibilityPort, ExternalTerminal.TerminalType.OPI_DE).build();
        int slowCompatibilityPort = StandIn.freePort();
        slow = new StandInTerminal("de", StandIn.freePort(), slowCompatibilityPort, 20_000).start();
        slowTerminal = StandIn.terminal(slow, slowCompatibilityPort, ExternalTerminal.TerminalType.OPI_DE).build();
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        quick.close();
        slow.close();
    }

    @BeforeEach
    void noFlowRunning() throws InterruptedException {
        // A flow aborted or cancelled at the end of the previous test may still be finishing;
        // starting a new one before it ends would be refused.
        StandIn.awaitIdle();
    }

    @Test
    void saleDeliversReceiptsThenTheApprovedResult() throws Exception {
        Recorder recorder = new Recorder();
        // The cast picks the PaymentDelegate overload explicitly, because Recorder is used as
        // several delegate types in this class.
        service.payment(terminal, payment(Payment.Type.SALE, "12.50").build(), (PaymentDelegate) recorder);

        // Both receipts, customer first and then merchant, arrive before the PaymentResult.
        Recorder.Receipt customer = recorder.next(Recorder.Receipt.class);
        assertEquals("customer", customer.kind());
        assertEquals("merchant", recorder.next(Recorder.Receipt.class).kind());
        PaymentResult result = recorder.next(PaymentResult.class);
        assertEquals(ResultState.SUCCESS, result.state());
        assertEquals(new Money(new BigDecimal("12.50"), EUR), result.amount());
        // The STAN printed on the customer receipt must match the result's paymentSTAN, which ties
        // the receipt to this transaction.
        assertTrue(customer.text().contains("STAN " + result.paymentSTAN()));

        // Card interfaces that nobody chose are left out of a payment; a card read offers all three.
        String sale = XmlSerializer.instance().serialize(CardServiceRequest.sale(payment(Payment.Type.SALE, "1.00").build(), "POS1", false, SocketMode.SINGLE, terminal));
        // The (?s) flag lets .* span newlines, so a Contactless=, MagneticStripe= or Chip=
        // attribute anywhere in the XML fails the check; the XML itself is the failure message.
        assertFalse(sale.matches("(?s).*(Contactless|MagneticStripe|Chip)=.*"), sale);
        String cardRead = XmlSerializer.instance().serialize(CardServiceRequest.cardRead("POS1", SocketMode.SINGLE, terminal, CardReadRequest.builder().build()));
        assertTrue(cardRead.contains("Contactless=\"true\"") && cardRead.contains("MagneticStripe=\"true\"") && cardRead.contains("Chip=\"true\""), cardRead);
    }

    @Test
    void everyPaymentTypeAndOverloadIsAnswered() throws Exception {
        Recorder recorder = new Recorder();
        // The CardCircuit overload is reflected in the result's card name.
        PaymentResult sale = pay(recorder, () -> service.payment(terminal, payment(Payment.Type.SALE, "10.00").build(), CardCircuit.MAESTRO, recorder));
        assertEquals("MAESTRO", sale.card().card());
        // Card circuits without a state are not sent.
        pay(recorder, () -> service.payment(terminal, payment(Payment.Type.SALE, "2.00").cardCircuitCollectionRequest(Payment.CardCircuitCollectionRequest.builder()
                .cardCircuits(List.of(CardCircuit.MAESTRO)).build()).build(), (PaymentDelegate) recorder));
        pay(recorder, () -> service.payment(terminal, payment(Payment.Type.REFUND, "3.00").build(), recorder, SocketMode.DUAL));
        // VOID refers to the sale through its STAN in transactionId, and the reversal reports the
        // sale's 10.00.
        PaymentResult reversal = pay(recorder, () -> service.payment(terminal, payment(Payment.Type.VOID, "10.00").transactionId(sale.paymentSTAN()).build(), recorder));
        assertEquals(new BigDecimal("10.00"), reversal.amount().value());
        PaymentResult preAuthorisation = pay(recorder, () -> service.payment(terminal, payment(Payment.Type.PREAUTHORIZATION, "50.00").build(), recorder));
        // FINANCIAL_ADVICE refers to the pre-authorisation's STAN with a different amount, 42.00
        // against the 50.00 reserved.
        pay(recorder, () -> service.payment(terminal, payment(Payment.Type.FINANCIAL_ADVICE, "42.00").transactionId(preAuthorisation.paymentSTAN()).build(), recorder));
        List<BigDecimal> amounts = new ArrayList<>();
        // These types are built with the OPI api Payment builder, each with amount 1.
        // GIFT_CARD_BALANCE appears at indices 2 and 4, with GIFT_CARD_ACTIVATION at index 3
        // between them.
        for (Payment.Type type : new Payment.Type[] {Payment.Type.EXTENDED_PREAUTHORIZATION, Payment.Type.AUTHORISATION_BY_VOICE,
                Payment.Type.GIFT_CARD_BALANCE, Payment.Type.GIFT_CARD_ACTIVATION, Payment.Type.GIFT_CARD_BALANCE}) {
            amounts.add(pay(recorder, () -> service.payment(terminal, eu.elnerex.mapi.opi.api.payment.request.Payment.builder().type(type)
                    .amount(new Money(BigDecimal.ONE, EUR)).build(), recorder)).amount().value());
        }
        // A balance query reports what the activation between the two queries loaded.
        assertEquals(0, BigDecimal.ONE.compareTo(amounts.get(4).subtract(amounts.get(2))));
    }

    @Test
    void aReversalOfNoKnownStanFails() throws Exception {
        Recorder recorder = new Recorder();
        // "999999" is not the STAN of any earlier payment, so the reversal ends in an Error with
        // PAYMENT_ERROR and state FAILURE.
        service.payment(terminal, payment(Payment.Type.VOID, "1.00").transactionId("999999").build(), recorder);
        Error error = recorder.next(Error.class);
        assertEquals(MAPIError.PAYMENT_ERROR, error.error());
        assertEquals(ResultState.FAILURE, error.result().state());
    }

    @Test
    void accountVerificationCardReadAndPaymentAfterCardRead() throws Exception {
        Recorder recorder = new Recorder();
        // Account verification is built with no amount and still succeeds.
        service.accountVerification(terminal, Payment.builder().type(Payment.Type.SALE).build(), recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());
        // The previous flow must end before the card read starts, or the card read would be
        // refused.
        StandIn.awaitIdle();

        // With readMifareUID(true), a CardUid callback comes before the CardReadResult, and both
        // carry the same UID.
        service.cardRead(terminal, recorder, CardReadRequest.builder().readMifareUID(true).build());
        String uid = recorder.next(Recorder.CardUid.class).uid();
        CardReadResult read = recorder.next(CardReadResult.class);
        assertEquals(uid, read.cardUID());
        assertEquals("MAESTRO", read.cardCircuit());
        StandIn.awaitIdle();

        // Runs as its own flow after the card read has finished, and reports the amount it was
        // given.
        service.paymentAfterCardRead(terminal, payment(Payment.Type.SALE, "8.00").build(), recorder);
        assertEquals(new BigDecimal("8.00"), recorder.next(PaymentResult.class).amount().value());
    }

    @Test
    void abortEndsThePaymentWaitingForTheCard() throws Exception {
        Recorder sale = new Recorder();
        Recorder abort = new Recorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "5.00").build(), (PaymentDelegate) sale);
        // PRESENT CARD shows the sale is waiting for a card, which is the point at which it is
        // aborted.
        assertEquals("PRESENT CARD", sale.next(Recorder.Output.class).text());
        // The abort's own delegate gets a SUCCESS administration result, while the sale's delegate
        // gets an Error in state ABORTED.
        service.abort(slowTerminal, (TerminalDelegate) abort);
        assertEquals(ResultState.SUCCESS, abort.next(PaymentAdministrationResult.class).state());
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());
        // The aborted sale must finish before the same slow terminal is paid on again.
        StandIn.awaitIdle();

        DeAdministrationRecorder administrationAbort = new DeAdministrationRecorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "5.00").build(), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        // The same abort over a new connection reports to the administration delegate, and the
        // sale again ends ABORTED.
        service.abortOnNewConnection(slowTerminal, administrationAbort);
        assertEquals(ResultState.SUCCESS, administrationAbort.next(PaymentAdministrationResult.class).state());
        assertEquals(ResultState.ABORTED, sale.next(Error.class).result().state());
    }

    @Test
    void cancelOngoingPaymentStopsTheWait() throws Exception {
        Recorder sale = new Recorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "5.00").build(), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        // cancelOngoingPayment names no terminal. The sale's delegate gets a bare MAPIError of
        // PAYMENT_ERROR, not an Error result.
        service.cancelOngoingPayment();
        assertEquals(MAPIError.PAYMENT_ERROR, sale.next(MAPIError.class));
    }

    @Test
    void aCancelledPaymentThatEndsLateLeavesTheNextPaymentRunning() throws Exception {
        // The latch holds the cancelled flow inside onError until the next payment has shown
        // output, so the cancelled flow ends only after the next one has started. The queue hands
        // that flow's thread to the test for joining.
        CountDownLatch nextStarted = new CountDownLatch(1);
        BlockingQueue<Thread> cancelledFlow = new LinkedBlockingQueue<>();
        Recorder cancelled = new Recorder() {
            @Override
            public void onError(MAPIError error) {
                // The POS is still busy with the cancelled payment when the next one starts.
                cancelledFlow.add(Thread.currentThread());
                // The thread is queued before blocking, so the test can join it once the latch is
                // released.
                try {
                    nextStarted.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, then records the error
                    // anyway.
                    Thread.currentThread().interrupt();
                }
                super.onError(error);
            }
        };
        // A separate StandInTerminal carries the cancelled payment, so slowTerminal is free for
        // the next one. try-with-resources closes it at the end of the test.
        int compatibilityPort = StandIn.freePort();
        try (StandInTerminal other = new StandInTerminal("de", StandIn.freePort(), compatibilityPort, 20_000).start()) {
            service.payment(StandIn.terminal(other, compatibilityPort, ExternalTerminal.TerminalType.OPI_DE).build(), payment(Payment.Type.SALE, "5.00").build(), (PaymentDelegate) cancelled);
            cancelled.next(Recorder.Output.class);
            service.cancelOngoingPayment();
            Recorder next = new Recorder();
            // Started right after the cancel, while the cancelled flow is still blocked in
            // onError; it is accepted and shows output.
            service.payment(slowTerminal, payment(Payment.Type.SALE, "6.00").build(), (PaymentDelegate) next);
            next.next(Recorder.Output.class);
            nextStarted.countDown();
            // Releases the cancelled flow and waits up to ten seconds for its thread to end, so
            // its late end has happened before the checks below.
            cancelledFlow.poll(10, TimeUnit.SECONDS).join(10_000);

            Recorder refused = new Recorder();
            // That the next payment is refused shows the late end of the cancelled flow did not
            // clear the running state of the next one.
            service.payment(terminal, payment(Payment.Type.SALE, "1.00").build(), refused);
            assertEquals(MAPIError.FLOW_ALREADY_HAPPENING, refused.next(MAPIError.class));
            // Aborting slowTerminal ends the next payment in ABORTED; the abort's own reply goes
            // to the refused recorder and is not checked.
            service.abort(slowTerminal, (TerminalDelegate) refused);
            assertEquals(ResultState.ABORTED, next.next(Error.class).result().state());
        }
    }

    @Test
    void refusedFlowsAndAnAbsentTerminalReachTheDelegate() throws Exception {
        Recorder recorder = new Recorder();
        // A refund without an amount is refused with AMOUNT_REQUIRED, delivered as an Error.
        service.payment(terminal, Payment.builder().type(Payment.Type.REFUND).build(), recorder);
        assertEquals(MAPIError.AMOUNT_REQUIRED, recorder.next(Error.class).error());
        // As coded, a sale through this overload is not checked for an amount.
        service.payment(terminal, Payment.builder().type(Payment.Type.SALE).build(), (PaymentDelegate) recorder);
        assertEquals(ResultState.SUCCESS, recorder.next(PaymentResult.class).state());
        StandIn.awaitIdle();

        // With no flow running, abort answers with the bare MAPIError NOT_A_FLOW_HAPPENING.
        service.abort(terminal, (TerminalDelegate) recorder);
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, recorder.next(MAPIError.class));

        Recorder sale = new Recorder();
        service.payment(slowTerminal, payment(Payment.Type.SALE, "1.00").build(), (PaymentDelegate) sale);
        sale.next(Recorder.Output.class);
        // The refusal holds even for a different terminal: one pending sale on slowTerminal blocks
        // a payment on terminal.
        service.payment(terminal, payment(Payment.Type.SALE, "1.00").build(), recorder);
        assertEquals(MAPIError.FLOW_ALREADY_HAPPENING, recorder.next(MAPIError.class));
        service.abort(slowTerminal, (TerminalDelegate) recorder);
        // The aborted sale's Error is consumed before waiting for idle, so the next part starts
        // with no flow running.
        sale.next(Error.class);
        StandIn.awaitIdle();

        // The port comes from StandIn.freePort and no StandInTerminal was started on it, so
        // connecting fails and the delegate gets FAILED_TO_CONNECT_TO_TERMINAL.
        ExternalTerminal absent = ExternalTerminal.builder().terminalType(ExternalTerminal.TerminalType.OPI_DE)
                .ipAddress("127.0.0.1").port(StandIn.freePort()).build();
        service.payment(absent, payment(Payment.Type.SALE, "1.00").build(), recorder);
        assertEquals(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, recorder.next(MAPIError.class));
    }

    /**
     * Returns the builder rather than a Payment, so callers can add transactionId or
     * cardCircuitCollectionRequest before build.
     */
    private static Payment.PaymentBuilder<?, ?> payment(Payment.Type type, String amount) {
        return Payment.builder().type(type).amount(new Money(new BigDecimal(amount), EUR));
    }

    /** Starts the payment once no other flow runs, and returns its approved result. */
    private static PaymentResult pay(Recorder recorder, Runnable payment) throws InterruptedException {
        StandIn.awaitIdle();
        payment.run();
        // Fails the calling test unless the first PaymentResult recorded after the run is in state
        // SUCCESS.
        PaymentResult result = recorder.next(PaymentResult.class);
        assertEquals(ResultState.SUCCESS, result.state());
        return result;
    }
}
