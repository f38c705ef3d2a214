package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.stubs.StandInTerminal;
import eu.elnerex.mapi.support.Recorder;
import eu.elnerex.mapi.support.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NlPaymentServiceTest {

    private static final Currency EUR = Currency.getInstance("EUR");
    private static StandInTerminal standIn;
    private static ExternalTerminal terminal;
    private final PaymentService service = new PaymentService();

    @BeforeAll
    static void startStandIn() throws Exception {
        int compatibilityPort = StandIn.freePort();
        standIn = new StandInTerminal(StandIn.freePort(), compatibilityPort, 50).start();
        terminal = StandIn.terminal(standIn, compatibilityPort, ExternalTerminal.TerminalType.OPI_NL).build();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void saleDeliversReceiptsThenTheApprovedResult() throws Exception {
        Recorder recorder = new Recorder();
        service.payment(terminal, payment(Payment.Type.SALE, "12.50"), (eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate) recorder);

        Recorder.Receipt customer = recorder.next(Recorder.Receipt.class);
        Recorder.Receipt merchant = recorder.next(Recorder.Receipt.class);
        PaymentResult result = recorder.next(PaymentResult.class);
        assertEquals("customer", customer.kind());
        assertEquals("merchant", merchant.kind());
        assertEquals(ResultState.SUCCESS, result.state());
        assertEquals(new Money(new BigDecimal("12.50"), EUR), result.amount());
        assertTrue(customer.text().contains("STAN " + result.paymentSTAN()), customer.text());
        assertTrue(customer.text().contains("EUR 12.50"));
    }

    private static Payment payment(Payment.Type type, String amount) {
        return Payment.builder().type(type).amount(new Money(new BigDecimal(amount), EUR)).build();
    }
}
