/*
 * Part of the stand-in payment terminal (a test double, not a terminal): how it answers the OPI NL
 * dialect.
 */
package eu.elnerex.mapi.stubs;

import eu.elnerex.mapi.stubs.Journal.Transaction;
import eu.elnerex.mapi.stubs.StandInTerminal.Connection;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers each request from what it carries and from the journal. Device requests (display and
 * receipts) go to the POS over channel 1, a new connection each, before the answer goes back on
 * the connection the request came on.
 */
final class NlDialect {

    static final String TERMINAL_ID = "STANDIN1";
    /** The UID of the card the stand-in pretends was presented. */
    static final String CARD_UID = "04A1B2C3D4E5F6";

    private final int compatibilityPort;
    private final long cardWaitMillis;
    private final Journal journal = new Journal();
    private final Queue<CountDownLatch> waitingForCard = new ConcurrentLinkedQueue<>();
    private final AtomicInteger deviceRequestIds = new AtomicInteger(900_000_000);

    NlDialect(int compatibilityPort, long cardWaitMillis) {
        this.compatibilityPort = compatibilityPort;
        this.cardWaitMillis = cardWaitMillis;
    }

    void handle(Xml request, Connection connection) {
        String requestType = String.valueOf(request.attr("RequestType"));
        Xml response = switch (requestType) {
            case "CardPayment", "PaymentRefund", "CardReservation" -> payment(request);
            case "PaymentReversal" -> reversal(request);
            case "CardPreAuthorisation" -> preAuthorisation(request);
            case "CardFinancialAdvice" -> financialAdvice(request);
            case "OnlineAgent" -> response(request, "Flexo".equals(request.attr("ApplicationID")) ? "Success" : "Failure");
            case "AbortRequest" -> abort(request, connection);
            default -> response(request, "Failure");
        };
        if (response != null) {
            connection.send(response);
        }
    }

    private Xml payment(Xml request) {
        if (!cardPresented(request)) {
            return response(request, "Aborted");
        }
        Transaction transaction = approve(request);
        receipts(request, transaction);
        Xml response = approved(request, transaction);
        if ("CardReservation".equals(request.attr("RequestType"))) {
            response.add(new Xml("Flexo").add(new Xml("Param").set("Name", "RSVUID").text(CARD_UID)));
        }
        return response;
    }

    /** Reverses the approved, not yet reversed payment that the POS data's approval code names. */
    private Xml reversal(Xml request) {
        Transaction original = journal.byApprovalCode(String.valueOf(request.attr("POSdata", "ApprovalCode")))
                .filter(t -> !t.reversed && !t.type.equals("PaymentReversal"))
                .orElse(null);
        if (original == null) {
            return response(request, "Failure").add(new Xml("Diagnosis").set("TerminalDeclineReason", "No such transaction"));
        }
        original.reversed = true;
        Transaction reversal = journal.approve("PaymentReversal", original.amount, original.currency, request.attr("RequestID"));
        receipts(request, reversal);
        return approved(request, reversal);
    }

    private Xml preAuthorisation(Xml request) {
        if (!cardPresented(request)) {
            return response(request, "Aborted");
        }
        Transaction transaction = approve(request);
        String token = "TK" + transaction.stan;
        journal.open(transaction, token);
        return approved(request, transaction).add(new Xml("PrivateData").add(new Xml("TokenItem")
                .set("TokenPurpose", request.attr("PrivateData") == null ? null : tokenItem(request).attr("TokenPurpose"))
                .set("Token", token)
                .set("SecretID", "Default")));
    }

    /** Settles the open pre-authorisation the token names, for at most its amount. */
    private Xml financialAdvice(Xml request) {
        Xml tokenItem = tokenItem(request);
        Transaction preAuthorisation = journal.close(tokenItem == null ? null : tokenItem.attr("Token")).orElse(null);
        if (preAuthorisation == null || amount(request).compareTo(preAuthorisation.amount) > 0) {
            if (preAuthorisation != null) {
                journal.open(preAuthorisation, preAuthorisation.token);
            }
            return response(request, "Failure");
        }
        return approved(request, approve(request));
    }

    /** Ends the payment waiting for its card; answered before that payment is. */
    private Xml abort(Xml request, Connection connection) {
        CountDownLatch waiting = waitingForCard.poll();
        connection.send(response(request, waiting == null ? "Failure" : "Success"));
        if (waiting != null) {
            waiting.countDown();
        }
        return null;
    }

    /** Asks for the card, then waits; false when an abort came first. */
    private boolean cardPresented(Xml request) {
        device(request, new Xml("Output").set("OutDeviceTarget", "CashierDisplay").add(new Xml("TextLine").text("PRESENT CARD")));
        CountDownLatch abort = new CountDownLatch(1);
        waitingForCard.add(abort);
        try {
            return !abort.await(cardWaitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        } finally {
            waitingForCard.remove(abort);
        }
    }

    private Transaction approve(Xml request) {
        Xml total = request.child("TotalAmount");
        return journal.approve(request.attr("RequestType"), amount(request), total == null ? "EUR" : total.attr("Currency"), request.attr("RequestID"));
    }

    private void receipts(Xml request, Transaction transaction) {
        device(request, receipt(transaction).set("ReceiptCopies", 1));
        device(request, receipt(transaction).set("TicketType", "MerchantReceipt"));
    }

    private static Xml receipt(Transaction transaction) {
        Xml output = new Xml("Output").set("OutDeviceTarget", "Printer");
        for (String line : new String[] {"STAND-IN TERMINAL " + TERMINAL_ID, transaction.type,
                "Amount " + transaction.currency + " " + transaction.amount.toPlainString(),
                "STAN " + transaction.stan, "Date " + transaction.timestamp, "Approval " + transaction.approvalCode}) {
            output.add(new Xml("TextLine").text(line));
        }
        return output;
    }

    /** Sends one device request over a new channel-1 connection and waits for its response. */
    private void device(Xml request, Xml output) {
        Xml deviceRequest = new Xml("DeviceRequest").set("xmlns", Xml.IXRETAIL).set("RequestType", "Output")
                .set("RequestID", deviceRequestIds.incrementAndGet())
                .set("WorkstationID", request.attr("WorkstationID"))
                .add(output);
        try (Connection channel1 = Connection.open(compatibilityPort)) {
            channel1.send(deviceRequest);
            channel1.receive();
        } catch (IOException e) {
            System.err.println("Stand-in terminal: device request not answered, " + e);
        }
    }

    private Xml approved(Xml request, Transaction transaction) {
        return response(request, "Success")
                .add(new Xml("Terminal").set("TerminalID", TERMINAL_ID).set("STAN", transaction.stan))
                .add(new Xml("Tender")
                        .add(new Xml("TotalAmount").set("Currency", transaction.currency).text(transaction.amount.toPlainString()))
                        .add(new Xml("Authorisation").set("ApprovalCode", transaction.approvalCode)
                                .set("TimeStamp", transaction.timestamp).set("CardCircuit", "MAESTRO")
                                .set("MaskedCardNumber", "6731XXXXXXXXX1234").set("AcquirerBatch", "001")
                                .set("ReceiptCopies", 1)));
    }

    /** The answer to a request: same root with Response for Request, ids copied, and the result. */
    static Xml response(Xml request, String overallResult) {
        return new Xml(request.name().replace("Request", "Response")).set("xmlns", Xml.IXRETAIL)
                .set("RequestType", request.attr("RequestType"))
                .set("RequestID", request.attr("RequestID"))
                .set("WorkstationID", request.attr("WorkstationID"))
                .set("OverallResult", overallResult);
    }

    private static Xml tokenItem(Xml request) {
        Xml privateData = request.child("PrivateData");
        return privateData == null ? null : privateData.child("TokenItem");
    }

    private static BigDecimal amount(Xml request) {
        Xml total = request.child("TotalAmount");
        return total == null || total.text().isEmpty() ? BigDecimal.ZERO : new BigDecimal(total.text());
    }
}
