/*
 * Holds one card circuit's totals as read from XML: three optional text attributes and an optional
 * TotalAmount element. Fluent getters read the fields, and the no-argument constructor serves the
 * binding libraries.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.convert.Convert;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@NoArgsConstructor
public class CircuitTotal {

    @XmlAttribute
    @Attribute(name = "CardCircuit", required = false)
    private String cardCircuit;

    @XmlAttribute
    @Attribute(name = "NumberOfPayments", required = false)
    private String numberOfPayments;

    @XmlAttribute
    @Attribute(name = "Acquirer", required = false)
    private String acquirer;

    /**
     * The TotalAmount element goes through TotalAmountConverter instead of the default field
     * mapping; when the element is absent the field stays null.
     */
    @XmlElement
    @Element(name = "TotalAmount", required = false)
    @Convert(TotalAmountConverter.class)
    private TotalAmount totalAmount;

}
