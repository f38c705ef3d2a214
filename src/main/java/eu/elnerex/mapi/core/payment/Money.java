/*
 * Value type: equals and hashCode compare both value and currency, and BigDecimal equality counts
 * scale, so 1.0 EUR and 1.00 EUR are not equal.
 */
package eu.elnerex.mapi.core.payment;

import java.math.BigDecimal;
import java.util.Currency;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An amount in one currency.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@Accessors(fluent = true)
public class Money {
    private final BigDecimal value;
    private final Currency currency;
}
