/*
 * Holds one reconciliation total read from XML: the amount is the element's text and everything
 * else comes from attributes. Lombok generates the fluent accessors that
 * ServiceResponse.reconciliation reads, such as amount() and currency().
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.payment.CardCircuit;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TotalAmount {

    /**
     * Parsed from the element body rather than an attribute, so it becomes the Money value for its
     * currency.
     */
    @Text(required = false)
    private BigDecimal amount;

    /**
     * Read as a plain string and later passed to Currency.getInstance.
     */
    @Attribute(name = "Currency", required = false)
    private String currency;

    @Attribute(name = "OriginalAmount", required = false)
    private BigDecimal originalAmount;

    @Attribute(name = "CardCircuit", required = false)
    private CardCircuit cardCircuit;

    @Attribute(name = "PaymentType", required = false)
    private String paymentType;

    @Attribute(name = "NumberPayments", required = false)
    private Integer numberPayments;
}
