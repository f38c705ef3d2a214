/*
 * Every callback from the payment, terminal, token-service and card-read delegates is put into one
 * unbounded queue, in the order the callbacks run. A test thread then waits for them with next.
 * Receipts, terminal output, card UIDs and menus are wrapped in small records so they can be told
 * apart by type. The eJournal and eReceipt callbacks record nothing. Calling next consumes events,
 * and an event of another type that it passes over is dropped rather than kept for a later call.
 */
package eu.elnerex.mapi.support;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A delegate of every kind that records, in order, what reaches it: results, errors, receipts
 * (as "customer"/"merchant" then the receipt) and terminal output lines.
 */
public class Recorder implements PaymentDelegate, TerminalDelegate, TokenServiceDelegate, CardReadDelegate {

    /**
     * A blocking queue lets a test thread wait for events that other threads add. Because it is
     * unbounded, add never blocks or fails.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /** The next event of that type, skipping others; fails after 10 s. */
    public <T> T next(Class<T> type) throws InterruptedException {
        // The deadline is fixed once, so skipping unwanted events never stretches the total wait
        // past 10 s.
        long end = System.currentTimeMillis() + 10_000;
        // The loop ends when poll gives null at the deadline. Each skipped event has already been
        // removed from the queue.
        for (Object event = poll(end); event != null; event = poll(end)) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " within 10 s");
    }

    private Object poll(long end) throws InterruptedException {
        // Once the deadline has passed the remaining time is negative. It is clamped to 0, so poll
        // only takes an event that is already queued or returns null at once.
        return events.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPaymentSuccess(PaymentResult paymentResult) {
        events.add(paymentResult);
    }

    @Override
    public void onPaymentAdministrationSuccess(PaymentAdministrationResult<?> result) {
        events.add(result);
    }

    @Override
    public void onSuccess(CardReadResult result) {
        events.add(result);
    }

    @Override
    public void onFailure(ResultState resultState) {
        events.add(resultState);
    }

    @Override
    public void onTokenSuccess(TokenResult tokenResult) {
        events.add(tokenResult);
    }

    /**
     * This TokenResult is a different class from the one onTokenSuccess records, so a test must
     * name it fully qualified in next.
     */
    @Override
    public void onTokenError(eu.elnerex.mapi.opi.core.token.TokenResult tokenResult) {
        events.add(tokenResult);
    }

    @Override
    public void onError(Error error) {
        events.add(error);
    }

    /**
     * Both onError overloads record their argument unchanged; next(Error.class) and
     * next(MAPIError.class) tell them apart.
     */
    @Override
    public void onError(MAPIError error) {
        events.add(error);
    }

    @Override
    public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
        events.add(new Receipt("customer", paymentReceipt));
    }

    @Override
    public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
        events.add(new Receipt("merchant", paymentReceipt));
    }

    @Override
    public void printDccOffer(PaymentReceipt paymentReceipt) {
        events.add(new Receipt("dcc", paymentReceipt));
    }

    @Override
    public void printJournalReceipt(PaymentReceipt paymentReceipt) {
        events.add(new Receipt("journal", paymentReceipt));
    }

    /**
     * Nothing is queued here or in eReceipt, so next never sees these callbacks.
     */
    @Override
    public void storeEJournal(String journal) {
    }

    @Override
    public void eReceipt(eu.elnerex.mapi.core.payment.EReceiptRequest eReceiptRequest) {
    }

    @Override
    public void showTerminalOutput(List<String> lines) {
        // The lines are joined with no separator and then trimmed. For example, "  PRESENT" and "
        // CARD " become "PRESENT CARD".
        events.add(new Output(String.join("", lines).trim()));
    }

    @Override
    public void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {
        // The callback is kept so that a test can answer the menu it was shown.
        events.add(new MenuShown(menu, callback));
    }

    @Override
    public void cardUID(String cardUID) {
        events.add(new CardUid(cardUID));
    }

    /**
     * kind is "customer", "merchant", "dcc" or "journal", set by the print method that received
     * the receipt.
     */
    public record Receipt(String kind, PaymentReceipt receipt) {
        public String text() {
            // Each line's text is followed by a newline. For example, lines "A" and "B" give
            // "A\nB\n", and a receipt with no lines gives "".
            return receipt.formattedTextLines().stream().map(line -> line.text()).reduce("", (a, b) -> a + b + "\n");
        }
    }

    public record Output(String text) {
    }

    public record CardUid(String uid) {
    }

    public record MenuShown(Menu menu, MenuInputCallback callback) {
    }
}
