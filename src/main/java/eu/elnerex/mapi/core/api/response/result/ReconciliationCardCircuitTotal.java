package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.Money;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The total of one card circuit and payment type in a reconciliation.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class ReconciliationCardCircuitTotal {
    private final Money amount;
    private final CardCircuit cardCircuit;
    private final String paymentType;
    private final Integer numberPayments;
}
