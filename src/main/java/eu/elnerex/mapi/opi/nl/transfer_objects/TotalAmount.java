/*
 * Pairs a currency attribute with a decimal amount held as element text for JAXB. BigDecimal keeps
 * the amount's exact decimal digits, and the private no-arg constructor serves deserialisation.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;

public class TotalAmount {

    @XmlAttribute
    private String currency;

    @XmlValue
    private BigDecimal amount;

    // default for xml deserialization
    private TotalAmount() {
    }

    public TotalAmount(String currency, BigDecimal amount) {
        this.currency = currency;
        this.amount = amount;
    }

    public String currency() {
        return currency;
    }

    public BigDecimal amount() {
        return amount;
    }
}
