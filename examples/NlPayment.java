/*
 * Runs one card sale against an OPI NL terminal from the command line and prints every callback
 * the payment sends back. The main thread builds the terminal and the sale, hands both to
 * PaymentService with an anonymous delegate, then waits on a one-count latch. The delegate prints
 * display lines and receipts as they arrive. It releases the latch on success or on an Error,
 * which ends the program.
 */
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.payment.PaymentService;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Pays EUR 12.50 on an OPI NL terminal and prints what reaches the delegate. Arguments: ip port compatibilityPort. */
public class NlPayment {

    public static void main(String[] args) throws Exception {
        // A missing argument throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException, both before the terminal is contacted.
        ExternalTerminal terminal = ExternalTerminal.builder()
                .terminalType(ExternalTerminal.TerminalType.OPI_NL)
                .ipAddress(args[0]).port(Integer.parseInt(args[1])).compatibilityPort(Integer.parseInt(args[2]))
                .workstationId("POS1")
                .build();
        // The count of one is released by whichever comes first, onPaymentSuccess or
        // onError(Error). A second countDown has no effect.
        CountDownLatch done = new CountDownLatch(1);
        // The service is closed only after await returns, so it stays open for the whole payment.
        try (PaymentService service = new PaymentService()) {
            service.payment(terminal, Payment.builder().type(Payment.Type.SALE)
                    .amount(new Money(new BigDecimal("12.50"), Currency.getInstance("EUR"))).build(), new PaymentDelegate() {
                public void showTerminalOutput(List<String> lines) {
                    System.out.println("Terminal shows: " + String.join(" ", lines).trim());
                }

                public void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
                    print("Customer receipt", receipt);
                }

                public void printMerchantReceiptAndSignature(PaymentReceipt receipt) {
                    print("Merchant receipt", receipt);
                }

                public void onPaymentSuccess(PaymentResult result) {
                    System.out.println("Paid " + result.amount().value() + " " + result.amount().currency() + ", STAN " + result.paymentSTAN());
                    done.countDown();
                }

                public void onError(Error error) {
                    // The attached result may be null, so its state is appended only when it is
                    // present.
                    System.out.println("Failed: " + error.error() + (error.result() != null ? " " + error.result().state() : ""));
                    done.countDown();
                }

                public void onError(MAPIError error) {
                }
            });
            // Blocks with no timeout until one of the two callbacks counts down.
            done.await();
        }
    }

    /**
     * Prints the title, then each formatted receipt line indented by two spaces.
     */
    private static void print(String title, PaymentReceipt receipt) {
        System.out.println(title + ":");
        for (TextLine line : receipt.formattedTextLines()) {
            System.out.println("  " + line.text());
        }
    }
}
