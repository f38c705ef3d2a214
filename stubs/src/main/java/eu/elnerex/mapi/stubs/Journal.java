/*
 * Part of the stand-in payment terminal (a test double, not a terminal): what it remembers of the
 * transactions it approved.
 */
package eu.elnerex.mapi.stubs;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Approved transactions in order, the open pre-authorisations and the STAN counter. */
final class Journal {

    static final class Transaction {
        final String type;
        final String stan;
        final String approvalCode;
        final BigDecimal amount;
        final String currency;
        final String requestId;
        final String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        String token;
        String purpose;
        boolean reversed;

        Transaction(String type, String stan, BigDecimal amount, String currency, String requestId) {
            this.type = type;
            this.stan = stan;
            this.approvalCode = "AC" + stan;
            this.amount = amount;
            this.currency = currency;
            this.requestId = requestId;
        }
    }

    private final List<Transaction> transactions = new ArrayList<>();
    private final Map<String, Transaction> openPreAuthorisations = new LinkedHashMap<>();
    private int lastStan;

    synchronized Transaction approve(String type, BigDecimal amount, String currency, String requestId) {
        Transaction transaction = new Transaction(type, String.format("%06d", ++lastStan), amount, currency, requestId);
        transactions.add(transaction);
        return transaction;
    }

    /** The transaction with that STAN or approval code. */
    synchronized Optional<Transaction> find(String stan, String approvalCode) {
        return transactions.stream().filter(t -> t.stan.equals(stan) || t.approvalCode.equals(approvalCode)).findFirst();
    }

    synchronized Optional<Transaction> last() {
        return transactions.isEmpty() ? Optional.empty() : Optional.of(transactions.get(transactions.size() - 1));
    }

    synchronized List<Transaction> all() {
        return new ArrayList<>(transactions);
    }

    synchronized void clear() {
        transactions.clear();
    }

    synchronized void open(Transaction preAuthorisation, String token) {
        preAuthorisation.token = token;
        openPreAuthorisations.put(token, preAuthorisation);
    }

    /** Takes the open pre-authorisation that the key names by token, STAN or approval code. */
    synchronized Optional<Transaction> close(String key) {
        Optional<Transaction> open = openPreAuthorisations.values().stream()
                .filter(t -> t.token.equals(key) || t.stan.equals(key) || t.approvalCode.equals(key)).findFirst();
        open.ifPresent(t -> openPreAuthorisations.remove(t.token));
        return open;
    }

    synchronized List<Transaction> openPreAuthorisations() {
        return new ArrayList<>(openPreAuthorisations.values());
    }
}
