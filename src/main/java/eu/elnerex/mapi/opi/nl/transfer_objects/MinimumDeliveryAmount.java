/*
 * Pairs a currency code with a decimal amount, with the currency as an XML attribute and, for
 * JAXB, the amount as the element's text content.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import hidden.org.simpleframework.xml.Attribute;

import java.math.BigDecimal;

public class MinimumDeliveryAmount {

    /**
     * Left for reflection-based binding; code outside the class must supply both values through
     * the public constructor.
     */
    private MinimumDeliveryAmount() {
    }

    public MinimumDeliveryAmount(String currency, BigDecimal amount) {
        this.currency = currency;
        this.amount = amount;
    }

    @Attribute(name = "Currency")
    @XmlAttribute
    private String currency;

    @XmlValue
    private BigDecimal amount;

    public String currency() {
        return currency;
    }

    public BigDecimal amount() {
        return amount;
    }
}
