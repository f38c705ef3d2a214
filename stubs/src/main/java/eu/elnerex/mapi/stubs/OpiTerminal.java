/*
 * Part of the stand-in payment terminal (a test double, not a terminal): how it answers OPI, in
 * the NL or the DE dialect.
 */
package eu.elnerex.mapi.stubs;

import eu.elnerex.mapi.stubs.Journal.Transaction;
import eu.elnerex.mapi.stubs.StandInTerminal.Connection;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers each request from what it carries and from the journal. Device requests (display and
 * receipts) go to the POS before the answer goes back on the connection the request came on: in
 * NL over channel 1, a new connection each; in DE on the request's own connection unless the
 * request's ElmeTunnelCallback is "false", and then over channel 1 as in NL.
 */
final class OpiTerminal {

    /** The UID of the card the stand-in pretends was presented. */
    static final String CARD_UID = "04A1B2C3D4E5F6";

    private final int compatibilityPort;
    private final long cardWaitMillis;
    private final Journal journal = new Journal();
    /** The payments waiting for the card, oldest first, with the connection each came on. */
    private final Map<CountDownLatch, Connection> waitingForCard = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger deviceRequestIds = new AtomicInteger(900_000_000);
    /** What Administration requests have set; the terminal id is reported by status and on receipts. */
    private final Map<String, String> configuration = new ConcurrentHashMap<>(Map.of("TerminalID", "STANDIN1"));
    private final Map<String, String> setups = new ConcurrentHashMap<>();
    /** The last service answer sent, which a service request to repeat the last message gets again. */
    private volatile Xml lastServiceResponse;
    /** The totals of the last closing, whose ticket a closing ticket reprint prints again. */
    private volatile Xml lastClosing;
    /** What gift card activations have loaded, which a balance query reports. */
    private final AtomicReference<BigDecimal> giftCardBalance = new AtomicReference<>(BigDecimal.ZERO);

    private final boolean german;

    OpiTerminal(boolean german, int compatibilityPort, long cardWaitMillis) {
        this.german = german;
        this.compatibilityPort = compatibilityPort;
        this.cardWaitMillis = cardWaitMillis;
    }

    /** The connection of the request being answered, for device requests that go back on it. */
    private final ThreadLocal<Connection> answering = new ThreadLocal<>();

    void handle(Xml request, Connection connection) {
        answering.set(connection);
        String requestType = String.valueOf(request.attr("RequestType"));
        Xml response = switch (requestType) {
            case "CardPayment", "PaymentRefund", "CardReservation", "ExtendedCardPreAuthorisation", "AuthorisationByVoice",
                    "ActivateCard", "CardBalanceQuery", "AccountVerification", "CardRead" -> payment(request);
            case "CardPreAuthorisation" -> german ? payment(request) : preAuthorisation(request);
            case "PaymentReversal" -> reversal(request);
            case "CardFinancialAdvice", "ExtendedCardFinancialAdvice" -> financialAdvice(request);
            case "OnlineAgent" -> onlineAgent(request);
            case "AbortRequest" -> abort(request, connection);
            case "CardDetection" -> cardDetection(request);
            case "GetStatus" -> status(request);
            case "Administration" -> administration(request);
            case "PartialReconciliationWithClosure", "ReconciliationWithClosure", "Reconciliation", "Closeday" -> closing(request);
            case "TicketReprintReconciliationWithClosure" -> closingReprint(request);
            case "FactoryReset" -> {
                journal.clear();
                yield identified(response(request, "Success"));
            }
            case "Suspend", "Login", "Initialisation", "Startup", "ServiceMenu", "ElmeExecuteCronJobs",
                    "Diagnosis", "EmvDiagnosis", "ConfigurationDiagnosis", "LineDiagnosis",
                    "ActivateCardReader", "ActivateTerminal", "SendOfflineTransactions" -> identified(response(request, "Success"));
            case "RepeatLastMessage" -> repeatLastMessage(request);
            case "TicketReprint" -> ticketReprint(request);
            case "ElmeVersionInfo" -> identified(response(request, "Success")).set("Version", "stand-in 1").set("SerialNumber", "SN-" + configuration.get("TerminalID"))
                    .set("TraceNumber", journal.all().size()).set("HasMonetaryTransactions", !journal.all().isEmpty());
            case "CheckPassword" -> response(request, "Success").add(new Xml("PrivateData").add(new Xml("PasswordCheck").text("Success"))
                    .add(new Xml("PasswordLevel").text(String.valueOf(text(request.child("PrivateData"), "PasswordLevel")))));
            case "StatusQuery" -> response(request, "Success").set("CardReadingState", waitingForCard.isEmpty() ? "Idle" : "WaitingForCard");
            case "Menu" -> terminalMenu(request);
            case "ShowSales" -> showSales(request);
            case "SetupTerminal" -> setupTerminal(request);
            case "GetSetupStatus" -> setupStatus(request);
            case "StartMenu" -> "Extern".equals(text(request, "Target")) ? menu(request) : response(request, "Success");
            default -> response(request, "Failure");
        };
        if (response != null) {
            if (response.name().equals("ServiceResponse") && !requestType.equals("RepeatLastMessage")) {
                lastServiceResponse = response;
            }
            connection.send(response);
        }
    }

    /**
     * A card transaction once the card is presented. Transactions that move money are approved
     * into the journal and printed; a DE pre-authorisation stays open under its approval code. A
     * card read returns the card's UID when asked for it; a balance query, what activations loaded.
     */
    private Xml payment(Xml request) {
        if (!cardPresented(request)) {
            return response(request, "Aborted");
        }
        String requestType = request.attr("RequestType");
        if (List.of("CardRead", "AccountVerification", "CardBalanceQuery").contains(requestType)) {
            Xml tender = new Xml("Tender").add(authorisation(null));
            if (requestType.equals("CardBalanceQuery")) {
                Xml total = request.child("TotalAmount");
                tender.add(new Xml("TotalAmount").set("Currency", total == null ? "EUR" : total.attr("Currency")).text(giftCardBalance.get().toPlainString()));
            }
            Xml response = response(request, "Success").add(tender);
            Xml privateData = request.child("PrivateData");
            if (privateData != null && "true".equals(privateData.attr("NFCData", "ReadUID"))) {
                response.add(new Xml("PrivateData").add(new Xml("NFCData").add(new Xml("UID").text(CARD_UID))));
            }
            return response;
        }
        Transaction transaction = approve(request);
        if (requestType.equals("ActivateCard")) {
            giftCardBalance.accumulateAndGet(transaction.amount, BigDecimal::add);
        }
        if (requestType.endsWith("PreAuthorisation")) {
            journal.open(transaction, transaction.approvalCode);
        }
        receipts(request, transaction);
        Xml response = approved(request, transaction);
        if ("CardReservation".equals(requestType)) {
            response.add(new Xml("Flexo").add(new Xml("Param").set("Name", "RSVUID").text(CARD_UID)));
        }
        return response;
    }

    /**
     * Reverses the approved, not yet reversed transaction that the request names by STAN or
     * approval code, or else the last one.
     */
    private Xml reversal(Xml request) {
        String stan = request.attr("OriginalTransaction", "STAN");
        String approvalCode = firstNonNull(request.attr("POSdata", "ApprovalCode"), request.attr("OriginalTransaction", "AID"),
                request.child("PrivateData") == null ? null : request.child("PrivateData").attr("ExternalTransaction", "ApprovalCode"));
        Transaction original = (stan == null && approvalCode == null ? journal.last() : journal.find(stan, approvalCode))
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
        transaction.purpose = tokenItem(request) == null ? null : tokenItem(request).attr("TokenPurpose");
        journal.open(transaction, token);
        return approved(request, transaction).add(new Xml("PrivateData").add(tokenItem(transaction.purpose, token)));
    }

    /** Detects the card and returns its token, with the card's UID as a flexo parameter. */
    private Xml cardDetection(Xml request) {
        if (!cardPresented(request)) {
            return response(request, "Aborted");
        }
        Xml total = request.child("TotalAmount");
        String purpose = tokenItem(request) == null ? null : tokenItem(request).attr("TokenPurpose");
        return response(request, "Success")
                .add(new Xml("Tender").set("LanguageCode", "nl")
                        .add(new Xml("TotalAmount").set("Currency", total == null ? "EUR" : total.attr("Currency")).text(amount(request).toPlainString()))
                        .add(authorisation(null)))
                .add(new Xml("PrivateData").add(tokenItem(purpose, "TK" + CARD_UID)))
                .add(new Xml("Flexo").add(new Xml("Param").set("Name", "RSVUID").text(CARD_UID)));
    }

    /** Reports the terminal's identity, readers and state, and the open pre-authorisations if asked. */
    private Xml status(Xml request) {
        Xml status = new Xml("OverallStatus")
                .add(new Xml("Identification").set("Hardware", "STAND-IN").set("SerialNumber", "SN-" + configuration.get("TerminalID")).text(configuration.get("TerminalID")))
                .add(new Xml("ConfigurationName").text("stand-in"))
                .add(new Xml("ConfigurationVersion").text(configuration.size()))
                .add(new Xml("TerminalStatus").text(waitingForCard.isEmpty() ? "Available" : "Busy"));
        for (String reader : new String[] {"icc", "magstripe", "ctls"}) {
            status.add(new Xml("ReaderStatus").set("Reader", reader).text("Available"));
        }
        // The local printer is reported as the POS reported it, or as available.
        status.add(new Xml("LocalPrinterStatus").text(firstNonNull(text(request.child("POSdata"), "PrinterStatus"), "Available")));
        Xml response = identified(response(request, "Success")).add(status);
        if ("true".equals(request.attr("POSdata", "RequestListOfOpenPreAuthorisations"))) {
            Xml administration = new Xml("PreAuthorisationAdministration");
            for (Transaction open : journal.openPreAuthorisations()) {
                administration.add(new Xml("PreAuthorisationRecord")
                        .add(new Xml("Terminal").set("TerminalID", configuration.get("TerminalID")).set("STAN", open.stan))
                        .add(new Xml("PrivateData").add(tokenItem(open.purpose, open.token))
                                .add(new Xml("PreAuthReference").set("Version", "1").text(open.approvalCode))));
            }
            response.add(administration);
        }
        return response;
    }

    /** Takes the settings the private data carries. */
    private Xml administration(Xml request) {
        Xml privateData = request.child("PrivateData");
        if (text(request, "JobName") != null) {
            return response(request, "Success");
        }
        if (privateData != null && "OAMServerApplications".equals(privateData.attr("type"))) {
            return response(request, "Success").add(new Xml("PrivateData").add(new Xml("OAMServerApplications")
                    .add(new Xml("Application").text("payment")).add(new Xml("Application").text("loyalty"))));
        }
        if (privateData == null || !"SetConfigData".equals(privateData.attr("type"))) {
            return response(request, "Failure");
        }
        for (String setting : new String[] {"TerminalID", "DisplayOrientation"}) {
            if (privateData.child(setting) != null) {
                configuration.put(setting, privateData.child(setting).text());
            }
        }
        return response(request, "Success");
    }

    /**
     * Sums the journal per currency and transaction type; a closing also clears it and, in DE,
     * prints its ticket. An NL closing names the shift it closes.
     */
    private Xml closing(Xml request) {
        if (!german && text(request.child("POSdata"), "ShiftNumber") == null) {
            return response(request, "Failure").add(new Xml("Diagnosis").set("TerminalDeclineReason", "No shift number"));
        }
        Map<String, BigDecimal> totals = new TreeMap<>();
        Map<String, Integer> counts = new TreeMap<>();
        for (Transaction transaction : journal.all()) {
            String key = transaction.currency + " " + transaction.type;
            totals.merge(key, transaction.amount, BigDecimal::add);
            counts.merge(key, 1, Integer::sum);
        }
        Xml reconciliation = new Xml("Reconciliation").set("ShiftNumber", text(request.child("POSdata"), "ShiftNumber"));
        totals.forEach((key, total) -> reconciliation.add(new Xml("TotalAmount").set("Currency", key.split(" ")[0]).set("CardCircuit", "MAESTRO")
                .set("PaymentType", key.split(" ")[1]).set("NumberPayments", counts.get(key)).text(total.toPlainString())));
        if (!request.attr("RequestType").equals("Reconciliation")) {
            journal.clear();
            if (german) {
                lastClosing = reconciliation;
                device(request, closingTicket(reconciliation));
            }
        }
        return response(request, "Success").add(reconciliation);
    }

    /** Prints the last closing's ticket again and answers with its totals; with no closing yet, fails. */
    private Xml closingReprint(Xml request) {
        Xml closing = lastClosing;
        if (closing == null) {
            return response(request, "Failure");
        }
        device(request, closingTicket(closing));
        return identified(response(request, "Success")).add(closing);
    }

    /** A closing's ticket: a line for each of its totals. */
    private static Xml closingTicket(Xml reconciliation) {
        Xml ticket = new Xml("Output").set("OutDeviceTarget", "Printer")
                .add(new Xml("TextLine").text("STAND-IN TERMINAL")).add(new Xml("TextLine").text("CLOSING"));
        for (Xml total : reconciliation.children("TotalAmount")) {
            ticket.add(new Xml("TextLine").text(total.attr("PaymentType") + " " + total.attr("NumberPayments") + " x "
                    + total.attr("Currency") + " " + total.text()));
        }
        return ticket;
    }

    /**
     * The last transaction again, with the header of the request that made it; as a service
     * request, the last service answer with the header of the request it answered.
     */
    private Xml repeatLastMessage(Xml request) {
        Transaction last = journal.last().orElse(null);
        Xml lastService = lastServiceResponse;
        if (request.name().equals("ServiceRequest")) {
            return lastService == null ? response(request, "Failure") : response(request, lastService.attr("OverallResult")).addAll(lastService)
                    .add(new Xml("OriginalHeader").set("RequestType", lastService.attr("RequestType")).set("RequestID", lastService.attr("RequestID"))
                            .set("WorkstationID", lastService.attr("WorkstationID")).set("OverallResult", lastService.attr("OverallResult")));
        } else if (last == null) {
            return response(request, "Failure");
        }
        return approved(request, last).add(new Xml("OriginalHeader").set("RequestType", last.type).set("RequestID", last.requestId)
                .set("WorkstationID", request.attr("WorkstationID")).set("OverallResult", "Success"));
    }

    /** Prints the ticket of the transaction the STAN names, or of the last one, again. */
    private Xml ticketReprint(Xml request) {
        String stan = request.attr("OriginalTransaction", "STAN");
        Transaction ticket = (stan == null ? journal.last() : journal.find(stan, null)).orElse(null);
        if (ticket == null) {
            return response(request, "Failure");
        }
        receipts(request, ticket);
        return approved(request, ticket);
    }

    /** Shows the items of the menu at the request's path. */
    private Xml terminalMenu(Xml request) {
        String path = String.valueOf(text(request, "MenuPath"));
        Xml output = new Xml("Output").set("OutDeviceTarget", "CashierDisplay").add(new Xml("TextLine").text("MENU " + path));
        for (String item : new String[] {"Reports", "Settings"}) {
            output.add(new Xml("TextLine").text(path + "/" + item));
        }
        device(request, "Output", output);
        return response(request, "Success");
    }

    /** Lists the sales of the journal, or the last one, on the cashier display. */
    private Xml showSales(Xml request) {
        Xml output = new Xml("Output").set("OutDeviceTarget", "CashierDisplay");
        for (Transaction transaction : "LAST".equals(text(request, "SalesType")) ? journal.last().stream().toList() : journal.all()) {
            output.add(new Xml("TextLine").text(transaction.stan + " " + transaction.type + " " + transaction.currency + " " + transaction.amount.toPlainString()));
        }
        device(request, "Output", output);
        return response(request, "Success");
    }

    /** Adds the terminal's identity to a response. */
    private Xml identified(Xml response) {
        return response.add(new Xml("Terminal").set("TerminalID", configuration.get("TerminalID")));
    }

    /** Starts a setup: the challenge URL is the setup URL with the tracking id, which comes back too. */
    private Xml setupTerminal(Xml request) {
        String trackingId = text(request, "TrackingId");
        String setupUrl = text(request, "SetupUrl");
        if (trackingId == null || setupUrl == null) {
            return response(request, "Failure");
        }
        setups.put(trackingId, setupUrl);
        return response(request, "Success")
                .add(new Xml("TrackingId").text(trackingId))
                .add(new Xml("ChallengeUrl").text(setupUrl + "?challenge=" + trackingId));
    }

    /** A setup this terminal started is finished; any other tracking id is unknown. */
    private Xml setupStatus(Xml request) {
        String trackingId = text(request, "TrackingId");
        if (trackingId == null || !setups.containsKey(trackingId)) {
            return response(request, "Failure");
        }
        return response(request, "Success")
                .add(new Xml("TrackingId").text(trackingId))
                .add(new Xml("ProcessState").text("Finished"))
                .add(new Xml("ResultState").text("Success"));
    }

    /** Shows a window, tunnels a card command, or runs a flexo script. */
    private Xml onlineAgent(Xml request) {
        Xml privateData = request.child("PrivateData");
        Xml window = privateData == null ? null : privateData.child("Window");
        Xml tunnel = privateData == null ? null : privateData.child("Tunnel");
        if (window != null) {
            // The customer presses the first button of the window.
            Xml button = window.child("Button");
            Xml windowResponse = new Xml("WindowResponse").set("Name", window.attr("Name")).set("Result", "Success");
            if (button != null) {
                windowResponse.add(new Xml("ButtonPressed").set("Name", button.attr("Name")));
            }
            return response(request, "Success").add(new Xml("PrivateData").add(windowResponse));
        }
        if (tunnel != null) {
            // The card answers every command with the status word for success.
            return response(request, "Success").add(new Xml("PrivateData").add(new Xml("Tunnel")
                    .add(new Xml("CardSlotNo").text(text(tunnel, "CardSlotNo")))
                    .add(new Xml("Response").text("9000"))
                    .add(new Xml("CardStatus").text("Inserted"))));
        }
        return response(request, request.child("Flexo") != null || request.child("Command") != null || "Flexo".equals(request.attr("ApplicationID")) ? "Success" : "Failure");
    }

    /** The terminal's menu, shown by the POS: the POS's choice comes back and is confirmed. */
    private Xml menu(Xml request) {
        String[] items = {"Reports", "Settings"};
        Xml output = new Xml("Output").set("OutDeviceTarget", "CashierDisplay").add(new Xml("TextLine").text("MENU"));
        for (String item : items) {
            output.add(new Xml("TextLine").text(item));
        }
        Xml answer = device(request, "Input", output, new Xml("Input").set("InDeviceTarget", "CashierKeyboard")
                .add(new Xml("Command").set("MinLength", 1).set("MaxLength", 1).text("GetMenu")));
        String choice = answer == null || answer.child("Input") == null ? null : text(answer.child("Input").child("InputValue"), "InNumber");
        if (choice == null || !choice.matches("[1-9]") || Integer.parseInt(choice) > items.length) {
            return response(request, "Failure");
        }
        device(request, new Xml("Output").set("OutDeviceTarget", "CashierDisplay").add(new Xml("TextLine").text("Selected " + items[Integer.parseInt(choice) - 1])));
        return response(request, "Success");
    }

    /**
     * Settles the open pre-authorisation that the token (NL) or the original transaction (DE)
     * names, for at most its amount.
     */
    private Xml financialAdvice(Xml request) {
        Xml tokenItem = tokenItem(request);
        String key = firstNonNull(tokenItem == null ? null : tokenItem.attr("Token"),
                request.attr("OriginalTransaction", "STAN"), request.attr("OriginalTransaction", "AID"));
        Transaction preAuthorisation = journal.close(key).orElse(null);
        if (preAuthorisation == null || amount(request).compareTo(preAuthorisation.amount) > 0) {
            if (preAuthorisation != null) {
                journal.open(preAuthorisation, preAuthorisation.token);
            }
            return response(request, "Failure");
        }
        Transaction settled = approve(request);
        if (german) {
            receipts(request, settled);
        }
        return approved(request, settled);
    }

    /** Ends the payment waiting for its card; answered before that payment is. */
    private Xml abort(Xml request, Connection connection) {
        CountDownLatch waiting;
        synchronized (waitingForCard) {
            waiting = waitingForCard.keySet().stream().findFirst().orElse(null);
            waitingForCard.remove(waiting);
        }
        connection.send(response(request, waiting == null ? "Failure" : "Success"));
        if (waiting != null) {
            waiting.countDown();
        }
        return null;
    }

    /** A POS that hangs up gives up the payments it started: they stop waiting for the card. */
    void connectionClosed(Connection connection) {
        synchronized (waitingForCard) {
            waitingForCard.entrySet().removeIf(waiting -> {
                if (waiting.getValue() == connection) {
                    waiting.getKey().countDown();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Asks for the card, then waits; false when an abort came first or the POS has gone. The wait
     * counts from before the prompt, so an abort sent as soon as the prompt shows is heard.
     */
    private boolean cardPresented(Xml request) {
        CountDownLatch abort = new CountDownLatch(1);
        waitingForCard.put(abort, answering.get());
        try {
            return device(request, "Output", new Xml("Output").set("OutDeviceTarget", "CashierDisplay").add(new Xml("TextLine").text("PRESENT CARD"))) != null
                    && !abort.await(cardWaitMillis, TimeUnit.MILLISECONDS);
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

    /** The customer receipt, then the merchant receipt. */
    private void receipts(Xml request, Transaction transaction) {
        if (german) {
            device(request, receipt(transaction, "PrinterReceipt"));
            device(request, receipt(transaction, "Printer"));
        } else {
            device(request, receipt(transaction, "Printer").set("ReceiptCopies", 1));
            device(request, receipt(transaction, "Printer").set("TicketType", "MerchantReceipt"));
        }
    }

    private static Xml receipt(Transaction transaction, String target) {
        Xml output = new Xml("Output").set("OutDeviceTarget", target);
        for (String line : new String[] {"STAND-IN TERMINAL", transaction.type,
                "Amount " + transaction.currency + " " + transaction.amount.toPlainString(),
                "STAN " + transaction.stan, "Date " + transaction.timestamp, "Approval " + transaction.approvalCode}) {
            output.add(new Xml("TextLine").text(line));
        }
        return output;
    }

    private void device(Xml request, Xml output) {
        device(request, "Output", output);
    }

    /** Sends one device request where the dialect and request want it; its response, or null. */
    private Xml device(Xml request, String requestType, Xml... parts) {
        Xml deviceRequest = new Xml("DeviceRequest").set("xmlns", Xml.IXRETAIL).set("RequestType", requestType)
                .set("RequestID", deviceRequestIds.incrementAndGet())
                .set("WorkstationID", request.attr("WorkstationID"));
        for (Xml part : parts) {
            deviceRequest.add(part);
        }
        if (german && !"false".equals(request.attr("ElmeTunnelCallback"))) {
            answering.get().send(deviceRequest);
            return answering.get().nextDeviceResponse();
        }
        try (Connection channel1 = Connection.open(compatibilityPort)) {
            channel1.send(deviceRequest);
            return Xml.parse(channel1.receive());
        } catch (IOException e) {
            System.err.println("Stand-in terminal: device request not answered, " + e);
            return null;
        }
    }

    private Xml approved(Xml request, Transaction transaction) {
        return response(request, "Success")
                .add(new Xml("Terminal").set("TerminalID", configuration.get("TerminalID")).set("STAN", transaction.stan))
                .add(new Xml("Tender")
                        .add(new Xml("TotalAmount").set("Currency", transaction.currency).text(transaction.amount.toPlainString()))
                        .add(authorisation(transaction)));
    }

    /** The card is always the same stand-in card; a transaction adds its approval code and time. */
    private static Xml authorisation(Transaction transaction) {
        Xml authorisation = new Xml("Authorisation").set("CardCircuit", "MAESTRO").set("MaskedCardNumber", "6731XXXXXXXXX1234");
        if (transaction != null) {
            authorisation.set("ApprovalCode", transaction.approvalCode).set("TimeStamp", transaction.timestamp)
                    .set("AcquirerBatch", "001").set("ReceiptCopies", 1);
        }
        return authorisation;
    }

    private static String firstNonNull(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The answer to a request: same root with Response for Request, ids copied, and the result. */
    static Xml response(Xml request, String overallResult) {
        return new Xml(request.name().replace("Request", "Response")).set("xmlns", Xml.IXRETAIL)
                .set("RequestType", request.attr("RequestType"))
                .set("RequestID", request.attr("RequestID"))
                .set("WorkstationID", request.attr("WorkstationID"))
                .set("OverallResult", overallResult);
    }

    private static Xml tokenItem(String purpose, String token) {
        return new Xml("TokenItem").set("TokenPurpose", purpose).set("Token", token).set("SecretID", "Default");
    }

    /** The text of the named child, or null when either is missing. */
    private static String text(Xml parent, String child) {
        return parent == null || parent.child(child) == null ? null : parent.child(child).text();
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
